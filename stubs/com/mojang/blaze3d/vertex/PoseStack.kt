// Stand-in for Minecraft's pose stack (host class, not rebuilt): a stack of model matrices with their
// normal matrices.
package com.mojang.blaze3d.vertex

import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

class PoseStack {
    private val poses = ArrayDeque<Pose>().apply { addLast(Pose(Matrix4f(), Matrix3f())) }

    fun last(): Pose = poses.last()

    fun pushPose() {
        poses.addLast(last().copy())
    }

    fun popPose() {
        poses.removeLast()
    }

    fun translate(x: Float, y: Float, z: Float) {
        last().pose().translate(x, y, z)
    }

    fun translate(x: Double, y: Double, z: Double) = translate(x.toFloat(), y.toFloat(), z.toFloat())

    /** Intermediary name of translate(Float, Float, Float). */
    fun method_46416(x: Float, y: Float, z: Float) = translate(x, y, z)

    fun mulPose(rotation: Quaternionf) {
        val pose = last()
        pose.pose().rotate(rotation)
        pose.normal().rotate(rotation)
    }

    /** Intermediary names: last, pushPose, popPose. */
    fun method_23760(): Pose = last()
    fun method_22903() = pushPose()
    fun method_22909() = popPose()

    /** One entry: the model matrix and the matrix normals go through. */
    class Pose(private val pose: Matrix4f, private val normal: Matrix3f) {
        fun pose(): Matrix4f = pose
        fun normal(): Matrix3f = normal
        fun copy(): Pose = Pose(Matrix4f(pose), Matrix3f(normal))

        /** An identity entry. */
        constructor() : this(Matrix4f(), Matrix3f())

        /** Takes [other]'s matrices. */
        fun set(other: Pose) {
            pose.set(other.pose)
            normal.set(other.normal)
        }

        /** The normal (x, y, z) through the normal matrix, normalised, into [out]. */
        fun transformNormal(x: Float, y: Float, z: Float, out: Vector3f): Vector3f = normal.transform(x, y, z, out).normalize()

        /** Intermediary names: pose, normal, transformNormal. */
        fun method_23761(): Matrix4f = pose()
        fun method_23762(): Matrix3f = normal()
        fun method_56820(x: Float, y: Float, z: Float, out: Vector3f): Vector3f = transformNormal(x, y, z, out)
    }
}
