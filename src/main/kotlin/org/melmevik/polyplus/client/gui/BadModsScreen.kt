/*
 * Shows BadMods.warnings in a modal dialog on a Compose screen that renders continuously. Both
 * exits update BadMods before closing the screen. Closing calls BadMods.dismiss, and disabling
 * calls BadMods.ignoreShown.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import net.minecraft.class_437

import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.features.BadMods

class BadModsScreen(
    parent: class_437?,
) : OneConfigComposeScreen(
    parent = parent,
    renderMode = OneConfigComposeScreen.RenderMode.Continuous,
) {

    @Composable
    override fun Content() {
        // Keyed on this screen, so the same lambda survives recomposition. It serves as both the
        // dialog's and the content's onDismiss.
        val closeAlert = remember(this) { { BadMods.dismiss(); dismiss() } }
        ProvidePopupSounds(enabled = true) {
            // Clicks outside the dialog do not close it, so it closes only through the callbacks
            // passed below.
            ModalDialog(
                onDismiss = closeAlert,
                width = 480.dp,
                scrollContent = true,
                dismissOnClickOutside = false,
            ) {
                DialogBody {
                    // onDisable differs from closeAlert only in calling BadMods.ignoreShown
                    // instead of BadMods.dismiss.
                    BadModsContent(
                        warnings = BadMods.warnings,
                        onDismiss = closeAlert,
                        onDisable = remember(this@BadModsScreen) { { BadMods.ignoreShown(); dismiss() } },
                    )
                }
            }
        }
    }
}
