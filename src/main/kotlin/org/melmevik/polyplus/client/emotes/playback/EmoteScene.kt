/*
 * Wraps one plusrenderer Renderer that plays a single emote asset, and drives it through flat
 * float buffers whose layout the renderer reports once at construction. Each frame, callers fill
 * the input with every rig part (part or standing) and then call frame. frame adds the signals,
 * events, clip, role, hold and root data and runs the renderer for one wearer. Afterwards weight,
 * delta and copyProps read the output. A renderer failure stops the scene for good, while an
 * effects failure only turns the effects off.
 */
package org.melmevik.polyplus.client.emotes.playback

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.JsonObject
import java.lang.ref.Cleaner
import net.minecraft.class_2960
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.CosmeticMotion
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.cosmetics.render.HostEffects
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.emotes.EmoteRole
import org.melmevik.polyplus.client.emotes.props.EmotePropSkin
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * An emote played through its own plusrenderer [Renderer], one wearer per frame.
 *
 * The input and output buffers are reused across frames.
 */
@StabilityInferred(parameters = 0)
class EmoteScene(
    asset: CosmeticAsset,
    meta: JsonObject?,
    private val label: String,
    name: String
) {
    /**
     * Declared before cleanable because cleanable's initializer reads it, and properties
     * initialize in declaration order.
     */
    private val renderer = Renderer()

    // Frees the native renderer once the scene is unreachable. The action holds only the
    // renderer, never the scene, or the scene could never become unreachable.
    private val cleanable = run {
        val owned = this.renderer
        CLEANER.register(this) { closeRenderer(owned) }
    }

    /**
     * These section sizes are passed to both layout calls and to every frame. Entry 0 holds the
     * bone count, the entries set to 1 in init ask for one slot each, and the rest stay 0.
     */
    private val sections = IntArray(9)
    /**
     * Maps each PARTS index to the renderer's bone id. part, weight and delta all go through this
     * map, so HEAD reaches the head bone whatever id the renderer assigned it.
     */
    private val partIds = IntArray(PARTS.size)
    /**
     * These are the section starts within input, set once in init from Renderer.inputLayout; input
     * itself is sized by that layout's total.
     */
    private val signalsAt: Int
    private val eventsAt: Int
    private val detailAt: Int
    private val playAt: Int
    private val roleAt: Int
    private val rootAt: Int
    private val holdAt: Int
    private val input: FloatArray

    /**
     * deltasAt is where the delta blocks begin in out, at 10 floats per bone, and statusAt is just
     * past the last block. For example, with deltasAt 100 and outputAt[4] equal to 8, the status
     * float is out[180].
     */
    private val deltasAt: Int
    private val statusAt: Int
    private val runsAt: Int
    private val out: FloatArray

    /** The emote's prop skin, or `null` when it has none. See [EmotePropSkin]. */
    internal val props: EmotePropSkin?

    private val effects: HostEffects

    // The single wearer handed to each frame.
    private val wearers = LongArray(1)

    private val sceneClock = EmoteSceneClock()
    /**
     * Once set, frame returns FAILED and query does nothing; no code clears it.
     */
    private var failed = false

    // Off once the effects throw, so one bad effect does not cost the emote.
    private var effectsOn = true

    // The motion last given to the renderer.
    private var motion: CosmeticMotion? = null

    init {
        try {
            renderer.loadPlayer(SLOT, false)
            renderer.loadEmote(SLOT, 1, asset)

            for (i in PARTS.indices) partIds[i] = renderer.partId(PARTS[i])

            // The bone count is one more than the highest part id, so every part's 12-float block
            // fits. With ids 0 to 7 it is 8.
            sections[0] = (partIds.maxOrNull() ?: -1) + 1
            sections[2] = 1
            sections[4] = 1
            sections[5] = 1
            sections[7] = 1
            sections[8] = 1

            // inputLayout fills inputAt with section starts. Entry 7 is read as the total length,
            // not as a start.
            val inputAt = IntArray(9)
            Renderer.inputLayout(sections, inputAt)
            signalsAt = inputAt[0]
            eventsAt = inputAt[1]
            detailAt = inputAt[2]
            playAt = inputAt[5]
            roleAt = inputAt[6]
            rootAt = inputAt[3]
            holdAt = inputAt[8]
            input = FloatArray(inputAt[7])

            // outputAt[0] and [1] are the prop bone and run counts handed to propSkin, [5] is the
            // run start, [8] the delta start and [9] the total length.
            val outputAt = IntArray(12)
            renderer.outputLayout(sections, outputAt)
            deltasAt = outputAt[8]
            statusAt = deltasAt + outputAt[4] * 10
            runsAt = outputAt[5]
            out = FloatArray(outputAt[9])

            // Runs after outputLayout, because propSkin compares the renderer's skin bone count
            // with the count that layout gave.
            props = propSkin(outputAt[0], outputAt[1])

            effects = HostEffects(renderer, asset, meta, name)
        } catch (failure: RuntimeException) {
            // Or every failed load strands a renderer.
            cleanable.clean()
            throw failure
        }
    }

    /**
     * Stays false after close or after a failed effect run, even when the effects exist.
     */
    val hasEffects get() = effects.hasEffects && effectsOn

    /** The effect textures this scene can touch. */
    val effectTextures: List<class_2960> get() = effects.effectTextures

    /**
     * One part of the rig, as the game holds it right now.
     */
    fun part(
        index: Int,
        restX: Float, restY: Float, restZ: Float,
        x: Float, y: Float, z: Float,
        xRot: Float, yRot: Float, zRot: Float,
        xScale: Float, yScale: Float, zScale: Float
    ) {
        // Each bone owns 12 consecutive floats from the start of input, at its renderer id. A part
        // with id 3 fills input[36] to input[47]: rest first, then offset, rotation and scale.
        val i = partIds[index] * BONE_FLOATS
        input[i + 0] = restX; input[i + 1] = restY; input[i + 2] = restZ
        input[i + 3] = x;  input[i + 4] = y;  input[i + 5] = z
        input[i + 6] = xRot; input[i + 7] = yRot; input[i + 8] = zRot
        input[i + 9] = xScale; input[i + 10] = yScale; input[i + 11] = zScale
    }

    /**
     * Feeds the rig's standing pose, for when there is no model to read it from.
     */
    fun standing() {
        // Rest and offset get the same values. For example, the right arm (index 3) gets (-5, 2,
        // 0) for both, no rotation and unit scale, while head, hat, body and root stay at zero.
        for (i in PARTS.indices) {
            part(
                i, STANDING_X[i], STANDING_Y[i], 0f,
                STANDING_X[i], STANDING_Y[i], 0f,
                0f, 0f, 0f,
                1f, 1f, 1f
            )
        }
    }

    /** Sets a named query on the renderer, unless the scene has failed. */
    fun query(name: String, value: Float) {
        if (!failed) renderer.setQuery(name, value)
    }

    /**
     * This wearer's playback clock, kept by [EmoteSceneClock].
     */
    fun clock(wearer: Long, wanted: Double, shift: Double, real: Double): Double {
        return sceneClock.at(wearer, wanted, shift, real)
    }

    /**
     * Plays one frame and returns the renderer's status for it, or [FAILED].
     */
    fun frame(
        wearer: Long,
        clock: Double,
        signals: PlayerSignalRecord,
        events: Int,
        clip: Int,
        age: Float,
        role: EmoteRole?,
        held: Boolean,
        root: FloatArray,
        effectMode: Int,
        local: Boolean,
        detail: Int,
    ): Int {
        // After a failure the input is left as it was and the renderer is never called again.
        if (failed) return FAILED

        signals.copyInto(input, signalsAt)
        input[eventsAt] = events.toFloat()
        input[detailAt] = detail.toFloat()

        input[playAt + 0] = clip.toFloat()
        input[playAt + 1] = age
        // With no role, index -1 and zero offsets and yaw are written, so every role slot is set
        // on each frame.
        input[roleAt + 0] = role?.index?.toFloat() ?: NO_ROLE
        input[roleAt + 1] = role?.dx ?: 0f
        input[roleAt + 2] = role?.dy ?: 0f
        input[roleAt + 3] = role?.dz ?: 0f
        input[roleAt + 4] = role?.yaw ?: 0f
        input[holdAt] = if (held) 1f else 0f

        // Copies exactly one bone's 12 floats, so root must hold at least 12.
        System.arraycopy(root, 0, input, rootAt, BONE_FLOATS)

        // frameWearersShaped takes an array and a count, so the one wearer travels in this reused
        // one-slot array.
        wearers[0] = wearer

        // Timing starts before syncMotion, so the charge covers the motion sync, the frame and any
        // effects.
        val began = System.nanoTime()
        val status = try {
            syncMotion()
            renderer.frameWearersShaped(clock, wearers, 1, sections, input, 1, out)
            out[statusAt].toInt()
        } catch (failure: RuntimeException) {
            // The emote stops for good rather than failing again on every frame.
            failed = true
            LOGGER.error("Stopped playing emote {} after plusrenderer failed to pose it", label, failure)
            // The time is charged on the failure path too, inside also, so it happens before the
            // return.
            return FAILED.also {
                CosmeticWearers.charge(System.nanoTime() - began)
            }
        }

        // Effects run only after a good frame, and not at all for EFFECTS_OFF. The flag passed to
        // afterFrame is true only for EFFECTS_DRAWN.
        if (hasEffects && effectMode != EFFECTS_OFF) {
            guardEffects { effects.afterFrame(root, local, effectMode == EFFECTS_DRAWN) }
        }

        CosmeticWearers.charge(System.nanoTime() - began)
        return status
    }

    /**
     * Passes the motion option to the renderer, only when it has changed.
     */
    private fun syncMotion() {
        // motion starts as null, so the first frame always sends a value. Identity comparison is
        // enough because enum constants are single instances.
        val wanted = PolyPlusCosmeticsConfig.cosmeticMotion
        if (wanted === this.motion) return
        renderer.setMotion(
            when (wanted) {
                CosmeticMotion.FULL -> 0
                CosmeticMotion.REDUCED -> 1
                CosmeticMotion.OFF -> 2
            }
        )
        this.motion = wanted
    }

    private inline fun guardEffects(block: () -> Unit) {
        try {
            block()
        } catch (failure: RuntimeException) {
            // From here on hasEffects is false, so frame skips the effects on later frames.
            effectsOn = false
            LOGGER.error("Stopped the effects of emote {} after plusrenderer failed to run them", label, failure)
        }
    }

    /** Stops and releases the effects; the renderer itself is freed by the cleaner. */
    fun close() {
        effectsOn = false
        effects.close()
    }

    /**
     * Each bone's output block holds 10 floats: the nine deltas, then the weight. For a bone with
     * id 2, the weight is out[deltasAt + 29] and ROT_Y is out[deltasAt + 24].
     */
    fun weight(index: Int) = out[deltasAt + partIds[index] * 10 + WEIGHT]

    fun delta(index: Int, field: Int) = out[deltasAt + partIds[index] * 10 + field]

    /** Copies the posed prop bones, then the prop runs, into [into]. Does nothing without props. */
    fun copyProps(into: FloatArray) {
        val skin = props ?: return
        // Prop bones are read from index 0 of out. With 3 bones, 36 floats are copied, and then
        // runCount floats from runsAt land at into[36], so into needs at least boneCount * 12 +
        // runCount slots.
        val bones = skin.boneCount * BONE_FLOATS
        System.arraycopy(out, 0, into, 0, bones)
        System.arraycopy(out, runsAt, into, bones, skin.runCount)
    }

    /**
     * Builds the prop skin from the renderer's skin runs, or `null` when there is no skin,
     * no matching run, or the skin's bone count differs from the rig's.
     */
    private fun propSkin(boneCount: Int, runCount: Int): EmotePropSkin? {
        if (renderer.buildSkin() == 0) return null

        val skinRuns = renderer.skinRuns()
        val skinned = ArrayList<Int>()

        // skinRuns is flat, with 4 ints per run. Only runs whose texture entry is 1 are kept. A
        // run with start 5 and count 3 adds the triple (run, 20, 32): its vertex range at 4
        // vertices per quad.
        for (run in 0 until skinRuns.size / RUN_INTS) {
            if (skinRuns[run * RUN_INTS + RUN_TEXTURE] != 1) continue

            val at = skinRuns[run * RUN_INTS + RUN_START] * QUAD_VERTICES
            skinned.add(run)
            skinned.add(at)
            skinned.add(at + skinRuns[run * RUN_INTS + RUN_COUNT] * QUAD_VERTICES)
        }

        if (skinned.isEmpty()) return null

        if (renderer.skinBoneCount() != boneCount) return null

        return EmotePropSkin(
            renderer.skinPositions(),
            renderer.skinNormals(),
            renderer.skinUvs(),
            renderer.skinGlow(),
            renderer.skinBones(),
            skinned.toIntArray(),
            runCount,
            boneCount
        )
    }

    /** Drops what the clock and the renderer keep for [wearer]. */
    fun forget(wearer: Long) {
        // The clock is dropped first, so its entry goes even when the renderer has been freed.
        sceneClock.forget(wearer)

        // A freed renderer throws instead of forgetting.
        try {
            renderer.forgetWearer(wearer)
        } catch (closed: IllegalStateException) {
            LOGGER.debug("Skipped forgetting a wearer of a freed emote scene", closed)
        }
    }

    /** Breaks the renderer's rings for [wearer], if the renderer is still alive. */
    fun breakRings(wearer: Long) {
        try {
            renderer.breakRings(wearer)
        } catch (closed: IllegalStateException) {
            LOGGER.debug("Skipped breaking the rings of a freed emote scene", closed)
        }
    }

    companion object {
        /**
         * These index PARTS, partIds and the standing tables, and EmotePoser uses them too; each
         * must equal its name's position in PARTS.
         */
        const val HEAD = 0
        const val HAT = 1
        const val BODY = 2
        const val RIGHT_ARM = 3
        const val LEFT_ARM = 4
        const val RIGHT_LEG = 5
        const val LEFT_LEG = 6
        const val ROOT = 7

        /**
         * Offsets within a bone's 10-float output block, with WEIGHT last.
         */
        const val OFFSET_X = 0
        const val OFFSET_Y = 1
        const val OFFSET_Z = 2
        const val ROT_X = 3
        const val ROT_Y = 4
        const val ROT_Z = 5
        const val SCALE_X = 6
        const val SCALE_Y = 7
        const val SCALE_Z = 8
        const val WEIGHT = 9

        /**
         * FAILED is what frame returns once the scene has failed; the others are bits of the
         * status value from out[statusAt].
         */
        const val FAILED = -1
        const val POSING = 0x1
        const val ENDED = 0x2
        const val CANCEL = 0x4
        const val HELD = 0x1000

        /**
         * The values frame accepts for effectMode.
         */
        const val EFFECTS_OFF = 0
        const val EFFECTS_EVENTS = 1
        const val EFFECTS_DRAWN = 2

        private const val SLOT = 0
        private const val PROPS_SLOT = 1

        private const val BONE_FLOATS = 12   // rest xyz, offset xyz, rotation xyz, scale xyz.
        private const val RUN_INTS = 4
        private const val RUN_TEXTURE = 0
        private const val RUN_START = 1
        private const val RUN_COUNT = 2
        private const val QUAD_VERTICES = 4
        private const val NO_ROLE = -1f

        // Bone names, in the order of the part indices above.
        private val PARTS = arrayOf(
            "head", "hat", "body", "rightArm", "leftArm", "rightLeg", "leftLeg", "root",
        )

        /**
         * The standing pose per part index, used for both rest and offset, with z always 0.
         */
        private val STANDING_X = floatArrayOf(0f, 0f, 0f, -5f, 5f, -1.9f, 1.9f, 0f)
        private val STANDING_Y = floatArrayOf(0f, 0f, 0f, 2f, 2f, 12f, 12f, 0f)

        /**
         * A single Cleaner, with its own thread, serves every scene.
         */
        private val CLEANER = Cleaner.create()
        private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/emotes")

        // Static, so the cleaning action never holds the scene.
        private fun closeRenderer(renderer: Renderer) {
            renderer.close()
        }
    }
}
