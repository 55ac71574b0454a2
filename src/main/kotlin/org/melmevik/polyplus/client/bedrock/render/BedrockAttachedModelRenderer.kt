/*
 * Maps each texture and drawing mode to one shared render type, looking it up in the matching
 * cache and building it through create only on a miss.
 */
package org.melmevik.polyplus.client.bedrock.render

import net.minecraft.class_1921
import net.minecraft.class_2960

/**
 * Cache of the render types used when drawing an attachable model's textures,
 * kept apart for translucent and cutout drawing.
 */
object BedrockAttachedModelRenderer {

    /** Upper bound on cached render types per cache; a full cache is cleared. */
    private const val MAX_CACHED = 1024

    private val cutoutTypes = HashMap<class_2960, class_1921>()
    private val translucentTypes = HashMap<class_2960, class_1921>()

    /** The shared render type for [texture], created on first use. */
    fun renderType(texture: class_2960, translucent: Boolean): class_1921 {
        val cache = if (translucent) translucentTypes else cutoutTypes
        val cached = cache[texture]
        if (cached != null) return cached
        // Clearing everything keeps each cache within MAX_CACHED: with 1024 entries, a new texture
        // empties the cache and becomes its only entry, so older textures are rebuilt on their
        // next lookup.
        if (cache.size >= MAX_CACHED) cache.clear()
        return create(texture, translucent).also { cache[texture] = it }
    }

    // entityTranslucent for translucent textures, entityCutoutNoCull otherwise
    private fun create(texture: class_2960, translucent: Boolean): class_1921 = if (translucent) {
        class_1921.method_23580(texture)
    } else {
        class_1921.method_23578(texture)
    }
}
