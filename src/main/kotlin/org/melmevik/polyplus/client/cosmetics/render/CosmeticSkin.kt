package org.melmevik.polyplus.client.cosmetics.render

/**
 * Flattened mesh data for a cosmetic skin: per-vertex arrays plus bone and run tables.
 */
class CosmeticSkin(
    val positions: FloatArray,
    val normals: FloatArray,
    val uvs: FloatArray,
    val glow: ByteArray,
    val bones: IntArray,
    val runs: IntArray,
    val boneCount: Int,
)
