package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PageTitle

/**
 * A panel with a [PageTitle] header (a back button, or a close button when [close] is set)
 * and the page [content]. Its surface is decided by [shell].
 */
@Composable
internal fun ShellPanel(
    title: String,
    onBack: () -> Unit,
    shell: ScreenShell,
    modifier: Modifier = Modifier,
    close: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Null when no vanilla switch is provided. Then both the settings button and the switch hint
    // are left out.
    val screen = LocalVanillaSwitch.current
    Column(
        modifier = modifier
            .shellSurface(shell)
            .padding(start = if (close) 20.dp else 16.dp, top = 12.dp, end = if (close) 12.dp else 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(HeaderHeight),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The close flag picks exactly one of the back button or the close button.
            if (!close) BackButton(onBack)
            // The weighted title takes all the spare width, which pushes the icon buttons to the
            // end of the row.
            PageTitle(title, Modifier.weight(1f))
            if (screen != null) {
                // Remembered so the button gets the same handler instance on every recomposition.
                val openSettings = remember { PolyPlusOneConfigIntegration::openScreensSettings }
                IconButton(
                    icon = "assets/polyplus/mainmenu/settings-02.svg",
                    contentDescription = "Switch to the vanilla screen",
                    onClick = openSettings,
                    placement = TooltipPlacement.BelowEnd,
                )
            }
            if (close) {
                IconButton(
                    icon = "assets/polyplus/mainmenu/x-close.svg",
                    contentDescription = "Close",
                    onClick = onBack,
                    placement = TooltipPlacement.BelowEnd,
                )
            }
        }
        // The hint needs all three conditions: a switch is present, its switchHint flag is set,
        // and the global dismissed flag is still unset.
        if (screen != null && screen.switchHint && !VanillaScreenHint.dismissed) SwitchHint()
        // The page content is composed without the vanilla switch.
        CompositionLocalProvider(LocalVanillaSwitch provides null) { content() }
    }
}
