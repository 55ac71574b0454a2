// Stand-in for Minecraft's vertex sink (host class, not rebuilt; no renderer): takes whole vertices; the
// chained form (addVertex(pose, x, y, z).setUv(…).setColor(…).setLight(…)) takes the vertex at its
// transformed position, white, with no uv or light (nothing draws here).
package com.mojang.blaze3d.vertex

import org.joml.Matrix4f
import org.joml.Vector3f

interface VertexConsumer {
    /** One vertex: position, ARGB colour, texture uv, overlay and light coordinates, normal. */
    fun addVertex(x: Float, y: Float, z: Float, color: Int, u: Float, v: Float, overlay: Int, light: Int, nx: Float, ny: Float, nz: Float)

    /** Intermediary name of [addVertex]. */
    fun method_23919(x: Float, y: Float, z: Float, color: Int, u: Float, v: Float, overlay: Int, light: Int, nx: Float, ny: Float, nz: Float) =
        addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz)

    /** A vertex at ([x], [y], [z]) moved by [pose]. */
    fun addVertex(pose: Matrix4f, x: Float, y: Float, z: Float): VertexConsumer {
        val at = pose.transformPosition(Vector3f(x, y, z))
        addVertex(at.x, at.y, at.z, -1, 0f, 0f, 0, 0, 0f, 1f, 0f)
        return this
    }

    fun setUv(u: Float, v: Float): VertexConsumer = this
    fun setColor(argb: Int): VertexConsumer = this
    fun setLight(light: Int): VertexConsumer = this

    /** Intermediary names of the chained form: addVertex(pose, …), setColor, setUv, setLight. */
    fun method_22918(pose: Matrix4f, x: Float, y: Float, z: Float): VertexConsumer = addVertex(pose, x, y, z)
    fun method_39415(argb: Int): VertexConsumer = setColor(argb)
    fun method_22913(u: Float, v: Float): VertexConsumer = setUv(u, v)
    fun method_60803(light: Int): VertexConsumer = setLight(light)
}
