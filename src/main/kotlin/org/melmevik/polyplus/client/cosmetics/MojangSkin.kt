package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel

/** A Mojang skin: its texture URL and its model. */
data class MojangSkin(val url: String, val model: SkinModel) {
    /**
     * Recomputed from url on every read, and may be null.
     */
    val textureHash: String? get() = MojangSkinService.textureHash(url)
}
