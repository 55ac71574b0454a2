/*
 * Sets the rename flag to true, the same effect as OpenRenameAction.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState

internal class OpenRenameMenuAction(private val renaming: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { renaming.value = true }
}
