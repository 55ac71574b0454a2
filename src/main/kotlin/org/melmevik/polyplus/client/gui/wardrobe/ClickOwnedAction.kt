/*
 * No-argument click handler that forwards its captured item to onClickOwned unchanged.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal class ClickOwnedAction(
    private val onClickOwned: (CosmeticUiItem) -> Unit,
    private val item: CosmeticUiItem,
) : () -> Unit {
    override fun invoke() {
        onClickOwned(item)
    }
}
