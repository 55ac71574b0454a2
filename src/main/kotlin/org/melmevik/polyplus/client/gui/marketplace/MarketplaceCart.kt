package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.melmevik.polyplus.client.gui.wardrobe.CartEntry

/**
 * The client cart — [CartEntry]s waiting for checkout.
 */
object MarketplaceCart {
	/** The carted entries. */
	val entries: SnapshotStateList<CartEntry> = mutableStateListOf()
}
