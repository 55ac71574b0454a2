package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable

import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.polyplus.client.gui.screens.ScreenShell

/**
 * A popup-style [WorldShellScreen] whose body is drawn with popup sounds disabled.
 */
abstract class WorldDialogShell(shell: ScreenShell) : WorldShellScreen(shell) {
    @Composable
    override fun Content() {
        // Only Body is wrapped, so popup sounds are off for everything it draws and nothing
        // outside.
        ProvidePopupSounds(false) { Body() }
    }
}
