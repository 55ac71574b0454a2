/*
 * Captures an item and hands it to onOwned on every invocation, with no checks.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal class OwnedItemSelectAction(
    private val onOwned: (CosmeticUiItem) -> Unit,
    private val item: CosmeticUiItem,
) : () -> Unit {
    override fun invoke() {
        onOwned(item)
    }
}
