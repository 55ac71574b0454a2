package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalette
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalettes

/** Loads the palette of the cosmetic [primary]. */
internal suspend fun loadCosmeticPalette(primary: Int): CosmeticPalette = CosmeticPalettes.load(primary)
