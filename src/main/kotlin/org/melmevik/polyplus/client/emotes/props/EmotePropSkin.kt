/*
 * Holds the static vertex arrays of a prop mesh, all indexed by vertex, plus the runs that group
 * vertices for drawing. frameFloats sizes the evaluated frame it is paired with; for example, 3
 * bones and 2 runs need 3 * 12 + 2 = 38 frame floats.
 */
package org.melmevik.polyplus.client.emotes.props

/**
 * A prop mesh's static layout; the per-draw state is the evaluated frame carried
 * by [EmotePropDraw].
 */
class EmotePropSkin(
    /** Bake-space position, 3 floats per vertex. */
    val positions: FloatArray,
    /** Bake-space normal, 3 floats per vertex. */
    val normals: FloatArray,
    /** Texture coordinates, 2 floats per vertex. */
    val uvs: FloatArray,
    /** Per-vertex emissive level. */
    val glow: ByteArray,
    /** The bone each vertex follows. */
    val bones: IntArray,
    /** Vertex runs as (frame slot of the V offset, first vertex, end vertex) triplets. */
    val runs: IntArray,
    val runCount: Int,
    /** Size of the per-evaluation palette: 12 floats per slot, indexed by bone id. */
    val boneCount: Int,
) {
    /** Frame floats: the bone palette followed by one V offset per run. */
    val frameFloats: Int get() = boneCount * BONE_FLOATS + runCount

    companion object {
        /** Row-major rigid transform's 3 rows x 4 columns. */
        const val BONE_FLOATS = 12
    }
}
