/*
 * Draws an outfit card's detail line and, when their shared flags are set, the rename popup and
 * the delete confirmation; because the flags are read here, setting them recomposes this content.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.design.ui.components.ConfirmDialog
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class OutfitDialogs(private val entry: WardrobeEntry.Outfit, private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit, private val renaming: MutableState<Boolean>, private val deleting: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // An active outfit reads "Active", and any other outfit gets a label built from its
        // equipped cosmetic count.
        CardDetailText(if (entry.active) "Active" else cosmeticCountLabel(outfit.equipped.size))
        if (renaming.value) {
            // The keyed remember builds a new action when outfit or onStatus changes, and the
            // unkeyed dismiss action keeps its first instance.
            RenamePopup(current = outfit.name, onSave = remember(outfit, onStatus) { RenameOutfitAction(outfit, onStatus) }, onDismiss = remember { CloseRenameAction(renaming) })
        }
        if (deleting.value) {
            ConfirmDialog(title = "Delete ${outfit.name}?", message = "This outfit will be removed from your wardrobe.", confirmLabel = "Delete", onConfirm = remember(outfit, onStatus) { ConfirmDeleteAction(outfit, onStatus, deleting) }, onDismiss = remember { CloseDeleteAction(deleting) })
        }
    }
}
