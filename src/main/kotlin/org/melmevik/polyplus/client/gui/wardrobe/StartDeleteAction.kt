/*
 * Raises a deleting flag; SkinCardDetails shows its delete confirmation while such a flag is true.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState

private class StartDeleteAction(private val deletingState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        deletingState.value = true
    }
}
