/*
 * Sets the delete flag to true, so OutfitDialogs shows its confirm dialog.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState

internal class OpenDeleteAction(private val deleting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { deleting.value = true }
}
