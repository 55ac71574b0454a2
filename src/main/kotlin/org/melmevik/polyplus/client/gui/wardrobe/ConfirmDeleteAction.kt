/*
 * Hides the delete dialog, then deletes the outfit; because the flag is cleared first, the dialog
 * closes whatever deleteOutfit does.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo

internal class ConfirmDeleteAction(private val outfit: OutfitInfo, private val onStatus: (String?) -> Unit, private val deleting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        deleting.value = false
        deleteOutfit(outfit, onStatus)
    }
}
