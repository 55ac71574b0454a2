package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * One purchasable catalog entry together with its variant.
 *
 * @property info the backend catalog entry.
 * @property variantId the id of the variant this entry stands for.
 */
class MarketPiece(val info: CosmeticStoreInfo, val variantId: Int)
