/*
 * Sets the rename flag to true, so OutfitDialogs shows its rename popup.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState

internal class OpenRenameAction(private val renaming: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { renaming.value = true }
}
