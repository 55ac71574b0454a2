/*
 * Raises a renaming flag; SkinCardDetails shows its rename popup while such a flag is true.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState

private class StartRenameAction(private val renamingState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        renamingState.value = true
    }
}
