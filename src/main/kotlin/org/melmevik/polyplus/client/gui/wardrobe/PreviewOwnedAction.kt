/*
 * Zero-argument callback that passes its stored item to onPreviewOwned each time it is invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal class PreviewOwnedAction(
    private val onPreviewOwned: (CosmeticUiItem) -> Unit,
    private val item: CosmeticUiItem,
) : () -> Unit {
    override fun invoke() {
        onPreviewOwned(item)
    }
}
