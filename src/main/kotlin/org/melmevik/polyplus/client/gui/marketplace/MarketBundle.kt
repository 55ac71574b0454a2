package org.melmevik.polyplus.client.gui.marketplace

import org.melmevik.polyplus.client.network.http.responses.BundleInfo

/**
 * One bundle together with the catalog entries bound to it.
 *
 * @property info the backend bundle.
 * @property label display label.
 * @property pieces the catalog entries bound to this bundle.
 */
class MarketBundle(val info: BundleInfo, val label: String, val pieces: List<MarketPiece>)
