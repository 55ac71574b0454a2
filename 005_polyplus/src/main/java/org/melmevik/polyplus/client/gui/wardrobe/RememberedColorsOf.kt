package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors

/** Adapts [CosmeticColors.remembered] to a `(cosmeticId) -> remembered colours` lookup. */
internal fun rememberedColorsOf(colors: CosmeticColors): (Int) -> Map<String, Int> =
    { id -> colors.remembered(id) }
