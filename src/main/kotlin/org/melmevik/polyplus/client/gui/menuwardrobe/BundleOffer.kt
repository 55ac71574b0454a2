package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.BundleInfo

/** A bundle offer: its label, name, description, info and the cosmetics it contains. */
internal class BundleOffer(
    val label: String,
    val name: String,
    val description: String?,
    val info: BundleInfo?,
    val rows: List<CosmeticUiItem>
)
