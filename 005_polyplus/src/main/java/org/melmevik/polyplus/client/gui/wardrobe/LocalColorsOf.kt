package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors

/** Adapts [CosmeticColors.localColors] to a `(cosmeticId) -> colours` lookup. */
internal fun localColorsOf(colors: CosmeticColors): (Int) -> Map<String, Int> =
    { id -> colors.localColors(id) }
