package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.socialDangerText

// Content of the classic button: its label over the glass, accent or danger background.
@Composable
private fun ClassicButtonContent(
    label: String,
    ink: Color,
    accent: Boolean,
    danger: Boolean,
    enabled: Boolean,
    disabledAlpha: Float,
    onClick: () -> Unit,
    shape: Shape,
    lit: Boolean,
    interaction: MutableInteractionSource,
) {
    // Order matters: the disabled alpha layer fades only what comes after it in the chain, so the
    // backgrounds above it stay at full opacity. Hover and click share the caller's interaction
    // source. Padding comes after the click, so the 12dp insets still take clicks. Danger tint
    // doubles from 0.10 to 0.20 alpha when lit.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CLASSIC_BUTTON)
            .then(if (accent) Modifier.clip(shape).background(OneConfigTheme.accent, shape) else Modifier.pauseGlass(10.dp))
            .then(if (danger) Modifier.background(socialDangerText.copy(alpha = if (lit) 0.20f else 0.10f), shape) else Modifier)
            .rowFrame(false, lit, shape)
            .graphicsLayer { alpha = if (enabled) 1f else disabledAlpha }
            .hoverable(interaction)
            .oneConfigClickable(label, onClick, enabled = enabled, ripple = false, interactionSource = interaction)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A long label is cut with an ellipsis on one line, never wrapping past the fixed button
        // height.
        Text(
            text = label,
            color = ink,
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
