/*
 * Writes skinned prop vertices into a vertex consumer. For every run it reads the run's V offset
 * from the frame. For every vertex it transforms the position by pose, optional correction and the
 * vertex's bone, rotates and normalizes the normal, and emits one vertex with light raised for
 * glowing vertices. The matrices and vectors are shared object fields reused on every call, so
 * calls to emit must not overlap.
 */
package org.melmevik.polyplus.client.emotes.props

import net.minecraft.class_4587
import net.minecraft.class_4588
import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.joml.Vector3f

/**
 * Emits one wearer's prop mesh: a [emit] per draw per wearer per frame.
 */
object EmoteProps {
    private val matrix = Matrix4f()
    private val bone = Matrix4f()
    private val position = Vector3f()
    private val normal = Vector3f()

    private const val WHITE = 0xFFFFFFFF.toInt()

    /**
     * Emits the evaluated props into [buffer].
     *
     * Positions are transformed by pose·correction·bone. [correction], if non-null,
     * is also applied to the normals; null uses the pose as is.
     */
    fun emit(
        draw: EmotePropDraw,
        pose: com.mojang.blaze3d.vertex.PoseStack.Pose,
        buffer: class_4588,
        lightCoords: Int,
        overlayCoords: Int,
        correction: Matrix4f?,
    ) {
        val skin = draw.skin
        val frame = draw.frame
        // The run V offsets sit right after the bone palette, so a run's frame slot is counted
        // from paletteSize.
        val paletteSize = skin.boneCount * EmotePropSkin.BONE_FLOATS
        // runs are (frame slot, first, end) triplets
        val runCount = skin.runs.size / PICK_INTS
        for (pick in 0 until runCount) {
            val v = frame[paletteSize + skin.runs[pick * PICK_INTS]]
            val from = skin.runs[pick * PICK_INTS + 1]
            val to = skin.runs[pick * PICK_INTS + 2]
            // rebuild the pose·correction·bone transform only when the bone changes
            var current = -1
            var b = 0
            for (i in from until to) {
                if (skin.bones[i] != current) {
                    current = skin.bones[i]
                    b = current * EmotePropSkin.BONE_FLOATS
                    // JOML's set takes column-major values, so each column is read from the
                    // frame's row-major rows: column 0 is frame[b], frame[b+4], frame[b+8] and the
                    // translation column is frame[b+3], frame[b+7], frame[b+11].
                    bone.set(
                        frame[b],
                        frame[b + 4],
                        frame[b + 8],
                        0f,
                        frame[b + 1],
                        frame[b + 5],
                        frame[b + 9],
                        0f,
                        frame[b + 2],
                        frame[b + 6],
                        frame[b + 10],
                        0f,
                        frame[b + 3],
                        frame[b + 7],
                        frame[b + 11],
                        1f,
                    )
                    // Order matters: pose, then correction, then bone, so a vertex is moved by the
                    // bone before the correction and the pose.
                    matrix.set(pose.method_23761() as Matrix4fc)
                    if (correction != null) matrix.mul(correction as Matrix4fc)
                    matrix.mul(bone as Matrix4fc)
                }
                matrix.transformPosition(
                    skin.positions[i * 3],
                    skin.positions[i * 3 + 1],
                    skin.positions[i * 3 + 2],
                    position,
                )
                val nx = skin.normals[i * 3]
                val ny = skin.normals[i * 3 + 1]
                val nz = skin.normals[i * 3 + 2]
                // rotate the normal by the bone's 3x3 part; the pose's normal matrix
                // is applied by method_56820 below
                var rx = frame[b] * nx + frame[b + 1] * ny + frame[b + 2] * nz
                var ry = frame[b + 4] * nx + frame[b + 5] * ny + frame[b + 6] * nz
                var rz = frame[b + 8] * nx + frame[b + 9] * ny + frame[b + 10] * nz
                // then by the correction's direction transform
                if (correction != null) {
                    normal.set(rx, ry, rz)
                    correction.transformDirection(normal)
                    rx = normal.x
                    ry = normal.y
                    rz = normal.z
                }
                val len = Math.sqrt((rx * rx + ry * ry + rz * rz).toDouble()).toFloat()
                // A zero-length normal stays zero instead of becoming NaN.
                val inv = if (len > 0f) 1f / len else 0f
                pose.method_56820(rx * inv, ry * inv, rz * inv, normal)
                // The run's V offset is added to every vertex's V, shifting the whole run within
                // the texture.
                buffer.method_23919(
                    position.x,
                    position.y,
                    position.z,
                    // untinted vertex colour
                    WHITE,
                    skin.uvs[i * 2],
                    skin.uvs[i * 2 + 1] + v,
                    overlayCoords,
                    emissive(lightCoords, skin.glow[i].toInt()),
                    normal.x,
                    normal.y,
                    normal.z,
                )
            }
        }
    }

    private const val PICK_INTS = 3

    // Unpacks the (block, sky) 4-bit light levels, raises each to at least this
    // vertex's glow level, and repacks.
    private fun emissive(base: Int, level: Int): Int {
        // Glow 0 keeps the light as is; otherwise, for block 3, sky 15 and glow 8, the result has
        // block 8 and sky 15.
        if (level == 0) return base
        val block = maxOf((base shr 4) and 0xF, level)
        val sky = maxOf((base shr 20) and 0xF, level)
        return (block shl 4) or (sky shl 20)
    }
}
