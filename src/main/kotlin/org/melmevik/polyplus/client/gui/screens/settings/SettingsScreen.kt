/*
 * A shell screen titled Settings whose composable body delegates to SettingsBody, passing a lambda
 * that yields this screen whenever it is called.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen

/**
 * The settings tab.
 */
class SettingsScreen(
    shell: ScreenShell,
    parent: Screen?,
) : ShellScreen(shell, parent) {

    override val title: String
        get() = "Settings"

    @Composable
    override fun Body() {
        SettingsBody({ this })
    }
}
