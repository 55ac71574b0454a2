/*
 * Keeps a stack of poses, each a 4x4 position matrix paired with a 3x3 normal matrix. translate,
 * scale and mulPose change only the top pose. pushPose copies the top, so a matching popPose
 * undoes later changes.
 */
package org.melmevik.polyplus.client.render

import kotlin.math.abs
import kotlin.math.sign
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Quaternionfc
import org.joml.Vector3f

/**
 * A minimal reimplementation of Minecraft's {@link org.melmevik.polyplus.client.render.PoseStack}.
 */
class PoseStack {
    /**
     * Starts with one identity Pose from init. After more pops than pushes it is empty, and last()
     * throws.
     */
    private val stack = ArrayDeque<Pose>()

    class Pose(
        private val pose: Matrix4f = Matrix4f(),
        private val normal: Matrix3f = Matrix3f(),
    ) {
        fun pose() = pose

        fun normal() = normal

        fun transformNormal(x: Float, y: Float, z: Float, dest: Vector3f): Vector3f =
            normal.transform(x, y, z, dest).normalize()

        fun set(other: Pose) {
            pose.set(other.pose)
            normal.set(other.normal)
        }

        fun copy() =
            Pose(Matrix4f(pose), Matrix3f(normal))
    }

    init {
        stack.addLast(Pose())
    }

    fun last() = stack.last()

    fun pushPose() {
        stack.addLast(last().copy())
    }

    fun popPose() {
        stack.removeLast()
    }

    fun translate(x: Float, y: Float, z: Float) {
        last().pose().translate(x, y, z)
    }

    fun scale(x: Float, y: Float, z: Float) {
        last().pose().scale(x, y, z)
        // A uniform scale leaves normal directions as they are, so only negative factors change
        // them, by sign; for example, scale(-2,-2,-2) flips all three axes.
        if (abs(x) == abs(y) && abs(y) == abs(z)) {
            if (x < 0 || y < 0 || z < 0) {
                last().normal().scale(sign(x), sign(y), sign(z))
            }
        } else {
            // A non-uniform scale applies inverse factors to the normal matrix; for example,
            // scale(2,1,1) halves the normal's x.
            last().normal().scale(1 / x, 1 / y, 1 / z)
        }
    }

    fun mulPose(rotation: Quaternionfc) {
        last().pose().rotate(rotation)
        last().normal().rotate(rotation)
    }
}
