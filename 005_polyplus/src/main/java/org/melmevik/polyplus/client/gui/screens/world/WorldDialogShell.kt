/*
 * Base for world dialogs: subclasses supply Body, and Content always renders it inside
 * ProvidePopupSounds with false.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.ProvidePopupSounds
import org.melmevik.polyplus.client.gui.screens.ScreenShell

internal abstract class WorldDialogShell(
    shell: ScreenShell
) : WorldShellScreen(shell) {
    @Composable
    override fun Content() {
        ProvidePopupSounds(false) {
            Body()
        }
    }
}
