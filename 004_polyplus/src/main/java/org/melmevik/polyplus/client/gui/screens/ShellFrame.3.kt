package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost
import org.melmevik.polyplus.client.gui.pausescreen.pauseGlass

/**
 * The panel surface for [shell]: the lobby panel for [ScreenShell.Lobby], the
 * pause glass for [ScreenShell.InGame], and a frosted, bordered panel for
 * [ScreenShell.Menu]. Only [ScreenShell.Menu] reacts to the social-theme toggle.
 */
@Composable
private fun Modifier.shellSurface(shell: ScreenShell): Modifier {
    // One shape is shared by clip, background and border so all three follow the same radius.
    val shape = OneConfigTheme.shape(ShellModal.radius)
    return when (shell) {
        ScreenShell.Lobby -> panel(ShellModal.radius)
        ScreenShell.InGame -> pauseGlass(radius = ShellModal.radius).clip(shape)
        ScreenShell.Menu -> {
            // Example: a fill at alpha 0.6 is drawn at 0.94 without liquid glass, while 0.98 stays
            // 0.98.
            val fill = panelSurface
            // Clipping after the frost keeps the blurred backdrop inside the rounded corners.
            val backdrop = this.sceneFrost(shape).clip(shape)
            // Without the liquid-glass theme the fill is kept nearly opaque.
            val fillOrOpaque = if (liquidGlassTheme) fill else fill.copy(alpha = maxOf(fill.alpha, 0.94f))
            // Fill is drawn over the frost, then the border over the fill, so the border stays
            // visible.
            backdrop
                .background(fillOrOpaque, shape)
                .border(1.dp, socialBorderColor, shape)
        }
    }
}

/** A one-line hint pointing to OneClient's Screens settings, with a button that
 *  opens them and one that dismisses the [VanillaScreenHint]. */
@Composable
private fun SwitchHint() {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight gives the text whatever width the buttons leave; one line with an ellipsis keeps
        // the row height fixed when narrow.
        Text(
            "Prefer the vanilla screen? You can switch back in OneClient › Screens.",
            Modifier.weight(1f),
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(
            "Open",
            PolyPlusOneConfigIntegration::openScreensSettings,
            style = ControlStyle.Ghost,
            size = ControlSize.Compact,
        )
        IconButton(
            asset = "assets/polyplus/mainmenu/x-close.svg",
            contentDescription = "Got it",
            onClick = VanillaScreenHint::dismiss,
            size = ControlSize.Compact,
            tooltipPlacement = TooltipPlacement.BelowEnd,
        )
    }
}

/**
 * Fills the available space in a [BoxWithConstraints] and passes its last
 * measured width and height to [content].
 */
@Composable
private fun RootSize(content: @Composable BoxScope.(dialogWidth: Float, height: Float) -> Unit) {
    // Remembered so the last measured size survives recomposition; starts at IntSize.Zero.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Size comes from onSizeChanged in pixels, not dp, and is 0 × 0 on the first pass until the
    // first size report recomposes content.
    BoxWithConstraints(Modifier.fillMaxSize().onSizeChanged { size = it }) { content(size.width.toFloat(), size.height.toFloat()) }
}
