/*
 * Sets the delete flag to false, which hides the confirm dialog without deleting anything.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState

internal class CloseDeleteAction(private val deleting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { deleting.value = false }
}
