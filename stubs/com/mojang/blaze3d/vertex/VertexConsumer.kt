// Stand-in for Minecraft's vertex sink (host class, not rebuilt; no renderer): takes whole vertices.
package com.mojang.blaze3d.vertex

interface VertexConsumer {
    /** One vertex: position, ARGB colour, texture uv, overlay and light coordinates, normal. */
    fun addVertex(x: Float, y: Float, z: Float, color: Int, u: Float, v: Float, overlay: Int, light: Int, nx: Float, ny: Float, nz: Float)

    /** Intermediary name of [addVertex]. */
    fun method_23919(x: Float, y: Float, z: Float, color: Int, u: Float, v: Float, overlay: Int, light: Int, nx: Float, ny: Float, nz: Float) =
        addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz)
}
