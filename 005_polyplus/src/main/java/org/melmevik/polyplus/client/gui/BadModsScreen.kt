/*
 * Shows the BadMods warnings in a 480dp modal dialog that closes on an outside click. Its dismiss
 * and ignore actions each update BadMods before calling this screen's own dismiss.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import net.minecraft.class_437
import org.melmevik.design.ui.components.ModalDialog
import org.melmevik.design.ui.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.features.BadMods

/**
 * Renders continuously. The parent, which may be null, is passed to the OneConfig base screen.
 */
class BadModsScreen(parent: class_437?) : OneConfigComposeScreen(parent = parent, renderMode = OneConfigComposeScreen.RenderMode.Continuous) {
    @Composable
    override fun Content() {
        // The dialog and the content's dismiss button share this lambda, so both call
        // BadMods.dismiss first.
        val dismiss = { BadMods.dismiss(); this.dismiss() }
        ProvidePopupSounds(suppressClick = false) {
            ModalDialog(onDismiss = dismiss, width = 480.dp, dismissOnClickOutside = true, scrollable = false) {
                DialogBody {
                    BadModsContent(
                        warnings = BadMods.warnings,
                        onDismiss = dismiss,
                        onIgnore = { BadMods.ignoreShown(); this@BadModsScreen.dismiss() },
                    )
                }
            }
        }
    }
}
