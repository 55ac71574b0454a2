/*
 * Binds an item to onOwned so that a no-argument click handler can trigger it.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal class OwnedItemAction(
    private val onOwned: (CosmeticUiItem) -> Unit,
    private val item: CosmeticUiItem,
) : () -> Unit {
    override fun invoke() {
        onOwned(item)
    }
}
