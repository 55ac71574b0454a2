/*
 * A per-frame quad producer for an effect renderer: call computeFor first, then read quadCount
 * quads from quads.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_2960

/**
 * A per-frame producer of an effect's quads and textures.
 */
interface EffectSource {
    /** The effect texture ids, positionally 1:1 with the source's textures. */
    val effectTextures: List<class_2960>
    val quads: FloatArray
    val quadCount: Int
    /** Computes the quads for [frame]; true when anything was emitted. */
    fun computeFor(frame: Int): Boolean
}
