/*
 * Holds a copy of one row's image commands with its matrix, light and alpha, so they can be drawn
 * later as pooled geometry. `copyImages` fills it from a draw list, and `render` forwards the pose
 * matrix and this entry to `NameTagCanvas.emitImages`.
 */
package org.melmevik.polyplus.client.nameplate.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import org.joml.Matrix4f
import org.melmevik.polyplus.client.cosmetics.render.PooledGeometry

/**
 * One row's image commands, copied out of a [NameplateDrawList] with [copyImages] and emitted
 * through [NameTagCanvas] as [PooledGeometry].
 */
internal class NameTagImageEntry : PooledGeometry {
    val matrix: Matrix4f = Matrix4f()
    // Each image is 11 ints; starts with room for 2 images.
    var images: IntArray = IntArray(22)
        private set
    var imageCount: Int = 0
        private set
    var lightCoords: Int = 0
    var alpha: Float = 1f

    fun copyImages(list: NameplateDrawList, from: Int, to: Int) {
        val words = (to - from) * 11
        // At 11 ints per image, 3 images need 33 words, so a 22-word array grows to max(33, 44) =
        // 44. Old contents are not carried over, because the copy overwrites the used range.
        if (images.size < words) images = IntArray(maxOf(words, images.size * 2))
        System.arraycopy(list.images, from * 11, images, 0, words)
        imageCount = to - from
    }

    override fun render(pose: PoseStack.Pose, buffer: VertexConsumer) {
        NameTagCanvas.emitImages(pose.pose(), this, buffer)
    }
}
