/*
 * Holds a copy of one row's quad commands with its matrix, light and alpha, so the row can be
 * drawn later through the pooled-geometry path. `copyOps` fills it from a draw list, and `render`
 * passes the pose matrix and this entry to `NameTagCanvas.emit`.
 */
package org.melmevik.polyplus.client.nameplate.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import org.joml.Matrix4f
import org.melmevik.polyplus.client.cosmetics.render.PooledGeometry

/**
 * One row's quad commands, copied out of a [NameplateDrawList] with [copyOps] and emitted
 * through [NameTagCanvas] as [PooledGeometry].
 */
internal class NameTagCanvasEntry : PooledGeometry {
    val matrix: Matrix4f = Matrix4f()
    // Each op is 6 ints; starts with room for 8 ops.
    var ops: IntArray = IntArray(48)
        private set
    var opCount: Int = 0
        private set
    var lightCoords: Int = 0
    var alpha: Float = 1f

    fun copyOps(list: NameplateDrawList, from: Int, to: Int) {
        val words = (to - from) * 6
        // The array grows only when the range does not fit, to at least twice its size. For
        // example, 10 ops need 60 words, so a 48-word array becomes 96. Old contents are dropped,
        // since the copy overwrites the used range.
        if (ops.size < words) ops = IntArray(maxOf(words, ops.size * 2))
        System.arraycopy(list.ops, from * 6, ops, 0, words)
        opCount = to - from
    }

    override fun render(pose: PoseStack.Pose, buffer: VertexConsumer) {
        NameTagCanvas.emit(pose.pose(), this, buffer)
    }
}
