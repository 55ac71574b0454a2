/*
 * Renders the detail area of a skin card: a label for the skin's model, then a rename popup or a
 * delete confirmation while the matching flag is true. The caller owns both flags, and this code
 * writes them only to set them false and close a dialog.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.design.ui.components.ConfirmDialog
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo

internal class SkinCardDetails(
    private val skin: PlayerSkinInfo,
    private val onStatus: (String) -> Unit,
    private val renamingState: MutableState<Boolean>,
    private val deletingState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CardDetailText(getLabel(skin.model))
        if (renamingState.value) {
            val currentName = skin.name
            // Remembered per skin and callback, so the popup keeps the same lambda across
            // recompositions; a new skin or callback builds a fresh one.
            val onRename = remember(skin, onStatus) { { name: String -> renameSkin(skin, name, onStatus) } }
            val onDismiss = remember { { renamingState.value = false } }
            RenamePopup(currentName, onRename, onDismiss)
        }
        if (deletingState.value) {
            val title = "Delete ${skin.name}?"
            val message = "This skin will be removed from your wardrobe."
            val confirm = "Delete"
            // Keyed like onRename, so a different skin gets a confirm action bound to that skin.
            val onConfirm = remember(skin, onStatus) {
                {
                    // The flag is cleared before the deletion starts, so the dialog is gone on the
                    // next recomposition.
                    deletingState.value = false
                    deleteSkin(skin, onStatus)
                }
            }
            val onDismiss = remember { { deletingState.value = false } }
            ConfirmDialog(title, message = message, confirmLabel = confirm, onConfirm = onConfirm, onDismiss = onDismiss)
        }
    }
}
