package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary

/**
 * Only with liquid glass off is the surface alpha raised to at least 0.94: an alpha of 0.6 becomes
 * 0.94, while 1.0 stays 1.0. The 1 dp border is drawn either way.
 */
@Composable
fun Modifier.pauseGlass(radius: Dp = 20.dp): Modifier {
    val shape = OneConfigTheme.shape(radius)
    val surface = panelSurface
    val glass = liquidGlassTheme
    // Without liquid glass the surface is kept nearly opaque.
    return this.then(if (glass) Modifier.liquidGlass(shape, true) else Modifier)
        .background(
            if (glass) surface else surface.copy(alpha = maxOf(surface.alpha, 0.94f)),
            shape,
        )
        .border(1.dp, socialBorderColor, shape)
}

@Composable
fun PauseStateLine(state: PauseState) {
    // The paused state mutes both the indicator and the label, so the running state is the only
    // one drawn in the success colour.
    val dot = if (state.paused) OneConfigTheme.current.mutedText else socialSuccessColor
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (state.paused) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // Two 2 dp by 10 dp bars, 2 dp apart, stand for paused. The running state uses a
                // single 8 dp dot instead.
                repeat(2) { Box(Modifier.width(2.dp).height(10.dp).background(dot)) }
            }
        } else {
            Box(Modifier.size(8.dp).background(dot, OneConfigTheme.current.circleShape))
        }
        Text(
            text = state.label,
            color = if (state.paused) OneConfigTheme.current.mutedText else socialTextPrimary,
            style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // With a null detail no second text is added, so the row holds only the indicator and the
        // label.
        state.detail?.let {
            Text(
                text = it,
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
