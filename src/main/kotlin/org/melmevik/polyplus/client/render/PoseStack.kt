/*
 * Tracks nested model transforms, where each Pose pairs a 4x4 position matrix with a 3x3 normal
 * matrix and the stack starts with one identity Pose. pushPose duplicates the top entry, so later
 * translate, scale and mulPose calls change only that copy until popPose drops it. Every transform
 * edits the top entry in place.
 */
package org.melmevik.polyplus.client.render

import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Quaternionfc
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.sign

/**
 * A stack of pose matrices plus a matching normal matrix. The bottom entry is the identity.
 */
class PoseStack {
    class Pose(private val pose: Matrix4f = Matrix4f(), private val normal: Matrix3f = Matrix3f()) {
        fun pose(): Matrix4f = pose

        fun normal(): Matrix3f = normal

        /** Transforms a direction through the normal matrix and normalizes it. */
        fun transformNormal(x: Float, y: Float, z: Float, dest: Vector3f): Vector3f {
            return normal.transform(x, y, z, dest).normalize()
        }

        fun set(other: Pose) {
            pose.set(other.pose)
            normal.set(other.normal)
        }

        fun copy(): Pose = Pose(Matrix4f(pose), Matrix3f(normal))
    }

    private val stack = ArrayDeque<Pose>().apply {
        addLast(Pose(Matrix4f(), Matrix3f()))
    }

    fun last(): Pose = stack.last()

    fun pushPose() {
        // copy() allocates fresh matrices, so edits to the new top never reach the entry below.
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
        if (abs(x) == abs(y) && abs(y) == abs(z)) {
            // a uniform scale only needs to carry its sign into the normal matrix
            if (x < 0f || y < 0f || z < 0f) {
                // For example, scale(-2, 2, 2) applies (-1, 1, 1) to the normal matrix, while
                // scale(2, 2, 2) leaves it unchanged.
                last().normal().scale(sign(x), sign(y), sign(z))
            }
        } else {
            // A non-uniform scale applies the reciprocal to normals, so scale(2, 1, 1) scales the
            // normal matrix by (0.5, 1, 1).
            last().normal().scale(1f / x, 1f / y, 1f / z)
        }
    }

    fun mulPose(rotation: Quaternionfc) {
        last().pose().rotate(rotation)
        last().normal().rotate(rotation)
    }
}
