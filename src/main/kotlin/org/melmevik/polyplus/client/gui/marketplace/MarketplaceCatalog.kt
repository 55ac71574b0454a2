package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * The loaded marketplace catalog.
 */
internal object MarketplaceCatalog {
	/** The catalog entries; `null` until loaded. */
	var items: List<CosmeticStoreInfo>? = null

	/** The bundle; `null` until loaded (or when unavailable). */
	var bundle: MarketBundle? = null
}
