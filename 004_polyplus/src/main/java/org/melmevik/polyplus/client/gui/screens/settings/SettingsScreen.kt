/*
 * A shell-hosted screen titled "Settings" whose body is drawn by SettingsBody.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen

class SettingsScreen(shell: ScreenShell, parent: C_85740840?) : ShellScreen(shell, parent) {
    override val title: String = "Settings"
    /**
     * The lambda returns this screen itself, not the constructor's parent, so SettingsBody
     * receives this screen as its parent.
     */
    @Composable override fun Body() = SettingsBody(parent = { this })
}
