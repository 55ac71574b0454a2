/*
 * Shows the BadMods warnings in a modal dialog inside a Compose screen that renders continuously,
 * with popup sounds turned off. Closing the dialog calls BadMods.dismiss and the don't-show-again
 * action calls BadMods.ignoreShown; either one then closes the screen.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.features.BadMods

class BadModsScreen(parent: C_85740840?) : OneConfigComposeScreen(
    parent = parent,
    renderMode = OneConfigComposeScreen.RenderMode.Continuous
) {
    @Composable
    override fun Content() {
        // One lambda serves both the dialog's own dismiss request and the content's close button,
        // so BadMods is told on either path.
        val close = { BadMods.dismiss(); dismiss() }
        ProvidePopupSounds(false) {
            ModalDialog(
                onDismissRequest = close,
                width = 480.dp,
                useCompactButtons = true,
                transparent = false
            ) {
                DialogBody {
                    val warnings = BadMods.warnings
                    BadModsContent(
                        warnings = warnings,
                        onClose = close,
                        onDontShowAgain = { BadMods.ignoreShown(); dismiss() })
                }
            }
        }
    }
}
