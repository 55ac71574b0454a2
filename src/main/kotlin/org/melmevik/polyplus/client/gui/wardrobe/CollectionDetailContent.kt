/*
 * Composable slot that shows the item's collection as card detail text, and draws nothing when
 * cape is true.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable

internal class CollectionDetailContent(
    private val cape: Boolean,
    private val item: CosmeticUiItem,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        if (!cape) {
            CardDetailText(item.collection)
        }
    }
}
