/*
 * Poses many copies of one loaded model in a single renderer call per frame and writes their
 * triangles into a vertex consumer. A frame runs begin, then add once per prop, then compute once,
 * then emit per row; rows hold only until the next begin. add packs a root matrix and variable
 * values into one block of the input array per row. compute fills the matching output blocks, and
 * emit reads bone matrices and run offsets from them. A renderer failure sets a flag that stops
 * add, compute and emit for the rest of the instance's life.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.class_4587
import net.minecraft.class_4588
import org.joml.Matrix4f
import org.joml.Vector3f
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.utils.CosmeticClock
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Poses many lobby props that share one model through a single [Renderer].
 *
 * One instance holds one copy of the model and one [Renderer], and poses every prop at once: a
 * frame stacks a root transform and variable values per prop into one input buffer, [compute] is
 * called once, then [emit] reads each prop's slot back out of the same output buffer to lay its
 * triangles into.
 */
class PropScene(asset: CosmeticAsset, variableNames: List<String>, private val frames: Int) : AutoCloseable {
    private val renderer = Renderer()

    /** Section sizes handed to the renderer's input and output layouts. */
    private val sections = IntArray(9)

    /**
     * Where each of [variableNames] lands in the packed variables section, resolved once rather than
     * per pose. Indexed by the same position as [variableNames].
     */
    private val hostIds: IntArray

    /** Where the root section starts inside one input block, and how wide a block is. */
    private val rootAt: Int

    private val variablesAt: Int
    private val detailAt: Int
    private val stride: Int

    /** Where the runs section starts inside one output block, and how wide a block is. */
    private val runsAt: Int

    private val outStride: Int

    /**
     * Model-space vertex positions, three floats per vertex, read by vertex index in emit.
     */
    private val positions: FloatArray

    private val normals: FloatArray

    /**
     * Texture coordinates, two floats per vertex; v is squeezed into the current strip frame when
     * emitted.
     */
    private val uvs: FloatArray

    /**
     * Glow level per vertex, raised into the packed light by emissive.
     */
    private val glow: ByteArray

    /** The bone each vertex follows. */
    private val bones: IntArray
    /**
     * Groups of four ints per run; emit reads the second and third as a start and a count, both in
     * units of four vertices.
     */
    private val runs: IntArray

    /**
     * Wearer id per row, parallel to the input and output blocks, grown together with them by
     * ensure.
     */
    private var wearers = LongArray(INITIAL_ROWS)
    private var input: FloatArray
    private var out: FloatArray
    private var rows = 0

    /** The time of the last successful [compute]; the texture strip picks its frame from it. */
    private var clock = 0.0
    /**
     * Once set by a failed compute it is never cleared, so add returns -1 and emit draws nothing
     * from then on.
     */
    private var failed = false

    init {
        // The finally block closes the asset on both paths, and the renderer is closed only when
        // setup throws, so a failed construction holds nothing open.
        try {
            renderer.setRig(2)
            renderer.loadAsset(SLOT, asset)
            renderer.play(SLOT, CosmeticClock.seconds())

            // The variables section must be wide enough for the highest host variable id.
            hostIds = IntArray(variableNames.size) { renderer.hostVariableId(variableNames[it]) }
            sections[2] = 1
            // Sized as the highest id plus one, so ids [2, 5] give 6 slots; an empty name list
            // gives 0.
            sections[3] = (hostIds.maxOrNull() ?: -1) + 1
            val inputTable = IntArray(9)
            Renderer.inputLayout(sections, inputTable)
            rootAt = inputTable[3]
            variablesAt = inputTable[4]
            detailAt = inputTable[2]
            stride = inputTable[7]

            renderer.buildSkin()
            positions = renderer.skinPositions()
            normals = renderer.skinNormals()
            uvs = renderer.skinUvs()
            glow = renderer.skinGlow()
            bones = renderer.skinBones()
            runs = renderer.skinRuns()

            val outputTable = IntArray(12)
            renderer.outputLayout(sections, outputTable)
            runsAt = outputTable[5]
            outStride = outputTable[9]
            input = FloatArray(stride * INITIAL_ROWS)
            out = FloatArray(outStride * INITIAL_ROWS)
        } catch (failure: RuntimeException) {
            renderer.close()
            throw failure
        } finally {
            asset.close()
        }
    }

    /** Start stacking this frame's props. */
    fun begin() {
        rows = 0
    }

    /** Stack one prop, standing at `(dx, dy, dz)`, and return its row — or `-1` when it cannot animate. */
    fun add(prop: LobbyProp, dx: Float, dy: Float, dz: Float): Int {
        if (failed) return -1
        // Must run before base is taken, because growing can replace input.
        ensure(rows + 1)
        val base = rows * stride
        // Clear any values left in this row by an earlier frame.
        input.fill(0f, base, base + stride)
        input[base + detailAt] = 0f
        root(
            out = input,
            at = base + rootAt,
            dx = dx,
            dy = dy,
            dz = dz,
            yaw = Math.toRadians(prop.yaw.toDouble()).toFloat(),
            k = prop.scale / PIXELS,
        )
        // Position in prop.variables matches position in hostIds, so prop.variables needs at least
        // as many entries as variableNames.
        for (index in hostIds.indices) {
            input[base + variablesAt + hostIds[index]] = prop.variables[index]
        }
        wearers[rows] = prop.wearer
        // Returns the row just filled, then advances the count for the next add.
        return rows++
    }

    /** Pose every prop added since [begin]. */
    fun compute(now: Double) {
        if (failed || rows == 0) return
        try {
            renderer.frameWearersShaped(now, wearers, rows, sections, input, 0, out)
            // Set only on success, so the strip frame stays where it was if posing throws.
            clock = now
        } catch (failure: RuntimeException) {
            failed = true
            LOBBY_LOGGER.error("Stopped drawing a lobby prop after plusrenderer failed to pose it", failure)
        }
    }

    /**
     * Draw prop [row] through [pose], tinting each bone through [tints]; a missing or zero tint
     * draws white.
     */
    fun emit(
        row: Int,
        tints: IntArray,
        pose: PoseStack.Pose,
        buffer: class_4588,
        light: Int,
        overlay: Int,
    ) {
        // Rows from before the last begin, or beyond the ones added since, are ignored.
        if (failed || row !in 0 until rows) return
        val at = row * outStride

        // The texture holds [frames] frames stacked vertically; pick the current one from the posed clock.
        val vScale = 1f / frames
        // With frames 4 and clock 1.1 s, floor(1.1 / 0.2) = 5, 5 % 4 = 1, so strip = 0.25 and
        // vScale = 0.25.
        val strip = if (frames > 1) ((Math.floor(clock / STRIP_FRAME_SECONDS).toLong() % frames).toFloat()) / frames else 0f
        // The bone matrix and colour only change where the next vertex follows a different bone.
        var bone = -1
        var colour = WHITE
        for (run in 0 until runs.size / 4) {
            val uvOffset = out[at + runsAt + run] * vScale + strip
            // For a run whose second and third ints are 3 and 2, vertices 12 until 20 are drawn.
            val start = runs[run * 4 + 1] * 4
            val end = start + runs[run * 4 + 2] * 4
            for (index in start until end) {
                if (bones[index] != bone) {
                    bone = bones[index]
                    // Transpose the renderer's row-major bone matrix into JOML's column-major order.
                    val b = at + bone * 12
                    BONE.set(
                        out[b + 0],
                        out[b + 4],
                        out[b + 8],
                        0f,
                        out[b + 1],
                        out[b + 5],
                        out[b + 9],
                        0f,
                        out[b + 2],
                        out[b + 6],
                        out[b + 10],
                        0f,
                        out[b + 3],
                        out[b + 7],
                        out[b + 11],
                        1f,
                    )
                    MATRIX.set(pose.method_23761()).mul(BONE)
                    // A tint of 0 and a bone past the end of tints both fall back to WHITE.
                    colour = tints.getOrNull(bone)?.takeIf { it != 0 } ?: WHITE
                }
                MATRIX.transformPosition(positions[index * 3], positions[index * 3 + 1], positions[index * 3 + 2], POSITION)
                // Normals go through the bone matrix alone, without the pose matrix, before being
                // normalised and passed to pose.method_56820.
                BONE.transformDirection(normals[index * 3], normals[index * 3 + 1], normals[index * 3 + 2], DIRECTION)
                val length = DIRECTION.length()
                // A zero-length normal is written as zero instead of dividing by zero.
                val inverse = if (length > 0f) 1f / length else 0f
                pose.method_56820(DIRECTION.x * inverse, DIRECTION.y * inverse, DIRECTION.z * inverse, NORMAL)
                buffer.method_23919(
                    POSITION.x,
                    POSITION.y,
                    POSITION.z,
                    colour,
                    uvs[index * 2],
                    uvs[index * 2 + 1] * vScale + uvOffset,
                    overlay,
                    emissive(light, glow[index].toInt()),
                    NORMAL.x,
                    NORMAL.y,
                    NORMAL.z,
                )
            }
        }
    }

    /** Drop a wearer's pose for good, once the prop has left the lobby. */
    fun forget(wearer: Long) {
        try {
            renderer.forgetWearer(wearer)
        } catch (closed: IllegalStateException) {
            // The scene was already freed; there is no state to drop.
            LOBBY_LOGGER.debug("Skipped forgetting a lobby prop of a freed scene", closed)
        }
    }

    /**
     * Only the renderer needs closing here; init has already closed the asset.
     */
    override fun close() = renderer.close()

    private fun ensure(needed: Int) {
        if (wearers.size >= needed) return
        // At least doubles, so needing 5 rows with 4 held grows to 8; copyOf keeps the rows
        // already written.
        val capacity = max(needed, wearers.size * 2)
        wearers = wearers.copyOf(capacity)
        input = input.copyOf(capacity * stride)
        out = out.copyOf(capacity * outStride)
    }

    /**
     * Fold a texel's glow into a packed light value: both the block and sky channels are raised to at
     * least [level].
     */
    private fun emissive(base: Int, level: Int): Int {
        if (level == 0) return base
        val block = max((base shr 4) and 0xF, level)
        val sky = max((base shr 20) and 0xF, level)
        return (block shl 4) or (sky shl 20)
    }

    /**
     * The scratch matrices and vectors are shared by every PropScene, so emit calls on different
     * instances must not overlap.
     */
    private companion object {
        /** The renderer slot the prop model is loaded into. */
        const val SLOT = 0

        /** Rows sized for before the first prop arrives, growing on demand. */
        const val INITIAL_ROWS = 4

        val MATRIX = Matrix4f()
        val BONE = Matrix4f()
        val POSITION = Vector3f()
        val DIRECTION = Vector3f()
        val NORMAL = Vector3f()

        /** Source pixels per block, used to scale the prop. */
        const val PIXELS = 16f

        /** Neutral tint, used where a bone has no tint. */
        const val WHITE = -1

        /** How long one frame of the texture strip plays, in seconds. */
        const val STRIP_FRAME_SECONDS = 0.2

        /** Write a yaw rotation, uniform scale [k] and translation as a row-major 3x4 matrix. */
        fun root(out: FloatArray, at: Int, dx: Float, dy: Float, dz: Float, yaw: Float, k: Float) {
            val cosine = cos(yaw.toDouble()).toFloat()
            val sine = sin(yaw.toDouble()).toFloat()
            out[at + 0] = cosine * k
            out[at + 1] = 0f
            out[at + 2] = -sine * k
            out[at + 3] = dx
            out[at + 4] = 0f
            out[at + 5] = k
            out[at + 6] = 0f
            out[at + 7] = dy
            out[at + 8] = sine * k
            out[at + 9] = 0f
            out[at + 10] = cosine * k
            out[at + 11] = dz
        }
    }
}
