package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.internal.ui.components.liquidGlass

// Draws the hovered entry's label and sublabel, or the title and subtitle, with a hint line beneath.
@Composable
private fun WheelHub(
    hovered: RadialWheelEntry?,
    title: String,
    subtitle: String?,
    hub: Dp,
    shape: Shape,
    glass: Boolean,
    square: Boolean,
    ratio: Float,
) {
    val theme = OneConfigTheme.current
    // Glass hubs use the shared panel surface; otherwise a slightly translucent popup background.
    val background = if (glass) panelSurface else theme.popupBackground.copy(alpha = 0.88f)
    // Clip comes before the background so the fill follows the shape, and padding comes last so it
    // insets only the text, not the fill or border. The glass effect is added before the clip.
    Box(
        modifier = Modifier
            .size(hub)
            .then(if (glass) Modifier.liquidGlass(shape, true) else Modifier)
            .clip(shape)
            .background(background)
            .border(1.dp, theme.borderColor, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Falls back to the wheel title when nothing is hovered. Long labels stop at two lines
            // with an ellipsis.
            SocialText(
                text = hovered?.label ?: title,
                fontSize = wheelFont(14.sp, square, ratio),
                color = theme.textColor,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A hovered entry shows only its own sublabel, never the wheel's subtitle.
            (if (hovered != null) hovered.sublabel else subtitle)?.let {
                // All three lines pass the same square and ratio to wheelFont, so their 14/11/9 sp
                // sizes scale together.
                SocialText(
                    text = it,
                    fontSize = wheelFont(11.sp, square, ratio),
                    color = theme.textColorSecondary,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The cancel hint always shows on one line, whatever is hovered. Its alpha is 85% of
            // the theme's secondary alpha, so it stays relative to the theme (for example, 0.8
            // becomes 0.68).
            SocialText(
                text = "Right click to cancel",
                fontSize = wheelFont(9.sp, square, ratio),
                color = theme.textColorSecondary.copy(alpha = theme.textColorSecondary.alpha * 0.85f),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
