/*
 * When its effect leaves composition, tells the given drag state to forget the folder stored under
 * key.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.DisposableEffectResult

private class PackFolderRowDisposeEffect(
    private val state: PackDragState,
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        state.forgetFolder(key)
    }
}
