/*
 * Sets the rename flag to false, which removes the rename popup in OutfitDialogs.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState

internal class CloseRenameAction(private val renaming: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { renaming.value = false }
}
