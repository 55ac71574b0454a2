/*
 * Poses one pet cosmetic for many wearers through the plusrenderer Renderer and draws its baked
 * skin into a Minecraft vertex consumer. Each frame a caller runs begin, then add once per wearer
 * to pack a row into the shared input buffer, then compute to pose every row in one
 * frameWearersShaped call. Then emit or emitPlaced draws each row by transforming the skin's
 * vertices through the bone palette written to out. Previews take a separate path: framePreview
 * poses a single row at once into its own Preview buffers and can stage that preview's effect
 * geometry. A pose failure latches failed and stops all drawing, while an effect failure only sets
 * effectsFailed.
 */
package org.melmevik.polyplus.client.pets

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.class_2960
import net.minecraft.class_4587
import net.minecraft.class_4588
import org.joml.Matrix4f
import org.joml.Vector3f
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.CosmeticMotion
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.cosmetics.render.EffectSource
import org.melmevik.polyplus.client.cosmetics.render.HostEffects
import org.melmevik.polyplus.client.cosmetics.render.PreviewEffects
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.utils.CosmeticClock
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Poses and draws one pet cosmetic for any number of wearers through plusrenderer.
 *
 * Shared roles change what the dynamic section means. [add] takes the role and the age a shared
 * role needs; without a role the record stays empty and the renderer's idle runs.
 *
 * [begin] opens a frame, [add] queues a row, [compute] poses them all in one call, and the
 * accessors read the results.
 */
class PetScene(private val asset: PetAsset) : AutoCloseable {
    /**
     * Owns the runtime state; close releases it, and init releases it if setup throws.
     */
    private val renderer = Renderer()
    /**
     * Host variable ID of each PetVariables name, in NAMES order; fillRow writes variables[i] at
     * this offset in the variable block.
     */
    private val variableIds: IntArray
    /**
     * Per-section counts handed both to the layout queries and to every frameWearersShaped call,
     * so the packed rows and the call agree on one shape.
     */
    private val sections: IntArray
    /**
     * Offsets into one input row, all read from Renderer.inputLayout; stride is the full row width
     * in floats.
     */
    private val signalsAt: Int
    private val eventsAt: Int
    private val detailAt: Int
    private val rootAt: Int
    private val variablesAt: Int
    private val playAt: Int // -1 when the asset has no shared roles
    /**
     * Like playAt, -1 without shared roles; the role index sits here and the anchor floats follow
     * it.
     */
    private val roleAt: Int
    private val stride: Int

    /**
     * Output row layout read from renderer.outputLayout: where each run's V offset and the
     * colourway sit, and the output row width.
     */
    private val boneCount: Int
    private val runsAt: Int
    private val colorwayAt: Int
    private val outStride: Int

    /**
     * The built skin's tables, fetched once after buildSkin: three floats of position and normal,
     * two of UV, one glow byte and one bone index per vertex, and runs in groups of four ints.
     */
    private val positions: FloatArray
    private val normals: FloatArray
    private val uvs: FloatArray
    private val glow: ByteArray
    private val bones: IntArray
    private val runs: IntArray

    /** The pet's dressed effects. */
    private val effects: HostEffects

    /** Whether the built skin has nothing to draw. */
    val isEmpty: Boolean

    /** Set when the runtime refused a frame; the scene then draws nothing again. */
    private var failed = false

    /** Set when an effect frame failed; the effects stop until the scene rebuilds. */
    private var effectsFailed = false

    /** The local player's row this frame, or -1. */
    private var localRow = -1

    /**
     * The frame shift set by begin and applied by emit through SHIFT.
     */
    private var shiftX = 0f
    private var shiftY = 0f
    private var shiftZ = 0f

    /** The motion setting last handed to the renderer. */
    private var motion: CosmeticMotion? = null

    /**
     * frame is the open frame and rows how many are queued in it; computedFrame and computedClock
     * record the last successful compute, so ready can tell fresh output from stale.
     */
    private var frame = -1
    private var rows = 0
    private var computedFrame = -1
    private var computedClock = 0.0
    /**
     * Wearer ID per queued row, passed with input to the renderer; its length is the row capacity
     * ensureRows checks.
     */
    private var wearers = LongArray(INITIAL_ROWS)

    /** The packed input rows, grown by doubling. */
    private var input: FloatArray

    /** What [compute] wrote - the draw tables of every row posed this frame. */
    private var out: FloatArray

    /** Each row's root as placed, handed to the effects after posing. */
    private var placedRoots = FloatArray(INITIAL_ROWS * ROOT_FLOATS)

    /**
     * Preview buffers keyed by renderer wearer, created on first use by framePreview.
     */
    private val previews = HashMap<Long, Preview>()
    /**
     * Last combat state and paint sent per wearer, so syncCombat and paintEffects call the
     * renderer only on change.
     */
    private val combatSent = PetLongMap<Boolean>()
    private val paints = PetLongMap<EffectPaint>()

    private class EffectPaint(
        val colorway: Int,
        /** The overrides the pet was last painted with. */
        val colors: Map<String, Int>?,
    )

    /**
     * The order matters: the rig and asset load before host IDs, layouts and the skin are queried.
     * Any RuntimeException closes the renderer before rethrowing, so a half-built scene does not
     * keep its renderer open.
     */
    init {
        try {
            renderer.setRig(2)
            renderer.loadAsset(SLOT, asset.cosmetic)

            // Playback starts on the shared cosmetic clock.
            renderer.play(SLOT, CosmeticClock.seconds())

            effects = HostEffects(renderer, asset.cosmetic, asset.meta, PetAssets.effectPrefix(asset.id, asset.revision, PetAssets.nextScene()))

            // Host variables cross the JNI boundary as a packed block, addressed by host ID.
            variableIds = IntArray(PetVariables.NAMES.size) { renderer.hostVariableId(PetVariables.NAMES[it]) }
            // The variable block spans the highest host ID plus one; IDs 0, 3 and 1 give 4 floats,
            // and no names give 0.
            val variables = (variableIds.maxOrNull() ?: -1) + 1

            sections = IntArray(9)
            sections[2] = 1
            sections[3] = variables
            sections[6] = 1
            // The shared-role records get space only when the asset has shared roles, which is why
            // playAt and roleAt fall back to -1 otherwise.
            val shared = asset.sharedRoles.isNotEmpty()
            if (shared) {
                sections[4] = 1 // the play record
                sections[5] = 1 // the role record
            }

            val inLayout = IntArray(9)
            Renderer.inputLayout(sections, inLayout)
            signalsAt = inLayout[0]
            eventsAt = inLayout[1]
            detailAt = inLayout[2]
            rootAt = inLayout[3]
            variablesAt = inLayout[4]
            playAt = if (shared) inLayout[5] else -1
            roleAt = if (shared) inLayout[6] else -1
            stride = inLayout[7]

            // A skin with no geometry makes add and framePreview return early, so nothing is ever
            // queued or posed.
            isEmpty = renderer.buildSkin() == 0
            positions = renderer.skinPositions()
            normals = renderer.skinNormals()
            uvs = renderer.skinUvs()
            glow = renderer.skinGlow()
            bones = renderer.skinBones()
            runs = renderer.skinRuns()

            // Where the bone palette, the run offsets and the colourway sit in each output row.
            val outLayout = IntArray(12)
            renderer.outputLayout(sections, outLayout)
            boneCount = outLayout[0]
            runsAt = outLayout[5]
            colorwayAt = outLayout[7]
            outStride = outLayout[9]

            // The row buffers start at INITIAL_ROWS rows and ensureRows grows them together.
            input = FloatArray(INITIAL_ROWS * stride)
            out = FloatArray(INITIAL_ROWS * outStride)
        } catch (error: RuntimeException) {
            renderer.close()
            throw error
        }
    }

    /** Opens a frame; opening the same frame again keeps its rows. */
    fun begin(frame: Int, shiftX: Float, shiftY: Float, shiftZ: Float) {
        // Opening the current frame again is a no-op, so several callers can add into one batch; a
        // new frame drops the queue by resetting the count, and old row data is simply
        // overwritten.
        if (this.frame == frame) return
        this.frame = frame
        rows = 0
        localRow = -1
        this.shiftX = shiftX
        this.shiftY = shiftY
        this.shiftZ = shiftZ
    }

    /**
     * Queues one row for this frame and returns its index, or -1 when the scene cannot draw.
     *
     * [root] is the row's 12-float root transform; [variables] follows [PetVariables]'s order;
     * [signals] are what the player was observed doing; [celebrating] and [combat] raise their
     * signals; [local] marks the local player's row.
     *
     * With a [role], and when the asset carries shared roles, the row plays that role from
     * [roleAge]; [anchor], when given, is copied into the role record and places the row's root.
     */
    fun add(
        wearer: Long,
        root: FloatArray,
        variables: FloatArray,
        signals: PlayerSignalRecord,
        events: Int,
        celebrating: Boolean,
        combat: Boolean,
        detail: Int,
        local: Boolean,
        role: PetSharedRole? = null,
        roleAge: Float = 0f,
        anchor: FloatArray? = null,
    ): Int {
        // A failed or empty scene refuses rows with -1, which ready then rejects.
        if (failed || isEmpty) return -1
        ensureRows(rows + 1)

        val base = rows * stride
        fillRow(input, base, root, variables, signals, events, detail)
        // placedRoots keeps its own copy so a shared-role anchor can move it for the effects,
        // while input keeps the root as queued, which is what rootOf returns.
        val placed = rows * ROOT_FLOATS
        root.copyInto(placedRoots, placed, endIndex = ROOT_FLOATS)
        // Both offsets are -1 without shared roles, so the role is ignored and fillRow's empty
        // records stand; writing 0 over NO_PLAY marks the play record as in use, with roleAge as
        // its age.
        if (role != null && playAt >= 0 && roleAt >= 0) {
            input[base + playAt] = 0f
            input[base + playAt + 1] = roleAge
            input[base + roleAt] = role.index.toFloat()
            // Without an anchor the role still plays, but the placed root stays the queued one.
            if (anchor != null) {
                anchor.copyInto(input, base + roleAt + 1, endIndex = ANCHOR_FLOATS)
                PetPose.placeRole(placedRoots, placed, role, roleAge, anchor)
            }
        }
        // Written after fillRow so they survive the clear; they only raise these signals, and
        // false leaves whatever the record held.
        if (celebrating) input[base + signalsAt + 14] = 1f
        if (combat) input[base + signalsAt + 15] = 1f

        // The owner's combat state also goes out as a signal override, sent only on change.
        syncCombat(wearer, combat)

        // Stored at the index just filled; the post-increment return hands back that same index,
        // so the first add of a frame returns 0 and leaves rows at 1.
        wearers[rows] = wearer
        if (local) localRow = rows

        return rows++
    }

    /**
     * Poses everything queued this frame, once per frame.
     *
     * The time spent is charged to [CosmeticWearers]; a runtime failure stops the scene drawing.
     */
    fun compute(clock: Double) {
        // Skips when nothing is queued or this frame is already posed, so repeated calls cost one
        // renderer call per frame; the time is charged even when posing throws.
        if (failed || rows == 0 || computedFrame == frame) return
        val spent = System.nanoTime()
        try {
            frameRows(clock)
        } finally {
            CosmeticWearers.charge(System.nanoTime() - spent)
        }
    }

    /** Poses, then parents and settles this frame's effects. */
    private fun frameRows(clock: Double) {
        try {
            syncMotion()
            // computedFrame is stamped only after this succeeds, so a failed frame leaves every
            // row not ready.
            renderer.frameWearersShaped(clock, wearers, rows, sections, input, SLOT, out)
            computedFrame = frame
            computedClock = clock
        } catch (error: RuntimeException) {
            fail(error)
            return
        }
        // Effects run only after a good pose, from placedRoots with any anchor placement applied;
        // their failure is logged once and disables them without stopping drawing.
        if (effectsFailed) return
        try {
            effects.afterRows(placedRoots, ROOT_FLOATS, 0, localRow)
        } catch (error: RuntimeException) {
            effectsFailed = true
            LOGGER.error("Stopped the effects of pet cosmetic {} after plusrenderer failed to run them", asset.id, error)
        }
    }

    /** Whether [row] was posed this frame. */
    fun ready(row: Int) = !failed && row in 0..<rows && computedFrame == frame

    /** The dressed family this row wears, for choosing its mesh, or -1 when it never ran. */
    fun colorway(row: Int): Int = if (ready(row)) out[row * outStride + colorwayAt].toInt() else -1

    /** Draws a posed row shifted by the frame's shift. */
    fun emit(
        row: Int,
        pose: PoseStack.Pose,
        buffer: class_4588,
        light: Int,
        overlay: Int,
    ) {
        // Only fresh output is drawn; the shift from begin becomes the placement, so every row
        // drawn this frame moves by the same amount.
        if (!ready(row)) return
        SHIFT.translation(shiftX, shiftY, shiftZ)
        draw(out, row * outStride, computedClock, pose, buffer, light, overlay, SHIFT)
    }

    /** Draws a posed row through a placement the caller owns. */
    fun emitPlaced(
        row: Int,
        placement: Matrix4f,
        pose: PoseStack.Pose,
        buffer: class_4588,
        light: Int,
        overlay: Int,
    ) {
        // Same as emit, but the caller's matrix stands in for the shift; draw copies it into
        // PLACED and does not change it.
        if (!ready(row)) return
        draw(out, row * outStride, computedClock, pose, buffer, light, overlay, placement)
    }

    /** Copies the row's root transform as queued - 12 floats - into [target]. */
    fun rootOf(row: Int, target: FloatArray): Boolean {
        // Only the row range is checked, not computedFrame, so this works before compute; the root
        // comes from input, without the role placement held in placedRoots.
        if (row !in 0..<rows) return false
        val from = row * stride + rootAt
        input.copyInto(target, 0, from, from + ROOT_FLOATS)
        return true
    }

    /** One preview row's posed state, owned by a scene so two previews never stomp each other's pose. */
    inner class Preview(val wearer: Long) : EffectSource {
        /**
         * Single-row buffers sized like one scene row, so framePreview reuses the scene's sections
         * and offsets; ids is the one-element wearer array frameWearersShaped takes.
         */
        internal val ids = longArrayOf(wearer)
        internal val input = FloatArray(stride)
        internal val out = FloatArray(outStride)
        internal val view = FloatArray(ROOT_FLOATS)
        val model = Matrix4f()
        internal var clock = 0.0
        internal var ready = false

        /** The effect burst serial this preview last fired; serial 0 never fires. */
        internal var fired = 0

        /** The [CosmeticWearers] frame the preview's effect geometry was staged for. */
        internal var frame = -1

        /** [data]'s live length, in quads. */
        internal var count = 0

        /** Grows on demand. */
        internal var data = FloatArray(0)

        /**
         * Textures come from the scene's effects, while quads and quadCount expose this preview's
         * own staged geometry.
         */
        override val effectTextures: List<class_2960> get() = this@PetScene.effects.effectTextures
        override val quads: FloatArray get() = data
        override val quadCount: Int get() = count
        /**
         * Staged geometry counts only for the CosmeticWearers frame it was staged in, and only
         * while neither the scene nor its effects have failed.
         */
        override fun computeFor(frame: Int) = !failed && !effectsFailed && this.frame == frame
        /**
         * Offset 0, since the preview's out holds exactly one row.
         */
        fun colorway(): Int = if (failed || !ready) -1 else out[colorwayAt].toInt()

        fun emit(pose: PoseStack.Pose, buffer: class_4588, light: Int, overlay: Int) {
            if (failed || !ready) return
            draw(out, 0, clock, pose, buffer, light, overlay, UNPLACED)
        }
    }

    /**
     * Fires the preview tryon's current burst, once per burst serial. The serial counts as fired
     * before any effect runs, and an effect of a freed scene is skipped, so a dead spawn never
     * retries every frame.
     */
    private fun firePreview(preview: Preview) {
        if (!hasEffects) return
        val serial = PreviewTryOn.firingSerial()
        // Serial 0 means no burst, and a serial equal to fired has already gone out.
        if (serial == 0 || preview.fired == serial) return
        preview.fired = serial
        // Each name is tried on its own, so one freed-scene failure does not stop the remaining
        // effects.
        for (name in PreviewTryOn.firing()) try {
            renderer.fireEffect(preview.wearer, name)
        } catch (error: IllegalStateException) {
            LOGGER.debug("Skipped an effect of a freed pet scene", error)
        }
    }

    /**
     * Stages and writes the preview's effect geometry against the pose just taken.
     */
    private fun previewGeometry(preview: Preview, eye: Matrix4f) {
        // Count and frame stamp clear before any exit, so a quiet or failing frame draws nothing
        // instead of repeating the pass that came before.
        CosmeticWearers.begin()
        preview.frame = CosmeticWearers.frame
        preview.count = 0
        if (!hasEffects) return
        try {
            // place fills preview.view, which both effectGeometry calls then read.
            PreviewEffects.place(preview.view, preview.model, eye, UNPLACED, PREVIEW_BODY_BLOCKS)
            // The first call sizes the geometry, the second writes it.
            val need = renderer.effectGeometry(preview.view, null)
            // With no geometry, count stays at the 0 set above.
            if (need <= 0) return
            // Each quad takes 27 floats, so 10 quads need 270; the buffer only grows, so a smaller
            // frame reuses the larger array.
            val floats = need * 27
            if (preview.data.size < floats) preview.data = FloatArray(floats)
            preview.count = renderer.effectGeometry(preview.view, preview.data)
        } catch (error: RuntimeException) {
            effectsFailed = true
            LOGGER.error("Stopped the effects of pet cosmetic {} after plusrenderer failed to run them", asset.id, error)
        }
    }

    /**
     * Poses this scene's preview row now and returns it, or null when the scene cannot draw.
     *
     * The caller composes the signal record; the preview's variables come from
     * [PetPreviewVariables]. With an [eye], the preview's effect geometry is staged too.
     */
    fun framePreview(
        root: FloatArray,
        archetype: PetArchetype,
        signals: PlayerSignalRecord,
        events: Int,
        combat: Boolean,
        colors: Map<String, Int>?,
        eye: Matrix4f?,
    ): Preview? {
        if (failed || isEmpty) return null
        val wearer = previewWearer()
        // One Preview per renderer wearer, reused across frames, so its buffers and fired serial
        // persist.
        val preview = previews.getOrPut(wearer) { Preview(wearer) }
        // PREVIEW_VARIABLES is shared scratch, filled fresh here and consumed at once by fillRow.
        PetPreviewVariables.fill(PREVIEW_VARIABLES, archetype, signals)
        fillRow(preview.input, 0, root, PREVIEW_VARIABLES, signals, events, detail = 0)
        // Combat is written both ways here, unlike add, which only raises it.
        preview.input[signalsAt + 15] = if (combat) 1f else 0f
        val clock = CosmeticClock.seconds()
        // Motion, the combat override, the paint and the burst all go to the renderer before
        // posing; a RuntimeException escaping them or the pose latches the whole scene failed.
        try {
            syncMotion()
            syncCombat(wearer, combat)
            paintEffects(wearer, asset.colorway, colors)
            firePreview(preview)
            renderer.frameWearersShaped(clock, preview.ids, 1, sections, preview.input, SLOT, preview.out)
            preview.clock = clock
            preview.ready = true
        } catch (error: RuntimeException) {
            fail(error)
            return null
        }
        // Geometry staging handles its own errors, so a failure there still returns the posed
        // preview.
        if (eye != null) previewGeometry(preview, eye)
        return preview
    }

    /**
     * The bounding box of the preview's posed skin vertices, for framing. Null when nothing posed.
     */
    fun extent(preview: Preview): PetExtent? {
        // Each vertex is moved by its bone from the preview's out, read as a row-major 3x4 with
        // translation at indices 3, 7 and 11, and the extremes are kept.
        if (failed || !preview.ready) return null
        val m = preview.out
        var minX = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var minZ = Float.POSITIVE_INFINITY
        var maxZ = Float.NEGATIVE_INFINITY
        // Same run and vertex walk as draw, where each run's second and third entries, times four,
        // give its vertex range.
        for (r in 0 until runs.size / 4) {
            val first = runs[r * 4 + 1] * 4
            for (v in first until first + runs[r * 4 + 2] * 4) {
                val b = bones[v] * ROOT_FLOATS
                val x = positions[v * 3]
                val y = positions[v * 3 + 1]
                val z = positions[v * 3 + 2]
                val wx = m[b] * x + m[b + 1] * y + m[b + 2] * z + m[b + 3]
                val wy = m[b + 4] * x + m[b + 5] * y + m[b + 6] * z + m[b + 7]
                val wz = m[b + 8] * x + m[b + 9] * y + m[b + 10] * z + m[b + 11]
                if (wx < minX) minX = wx
                if (wx > maxX) maxX = wx
                if (wy > maxY) maxY = wy
                if (wz < minZ) minZ = wz
                if (wz > maxZ) maxZ = wz
            }
        }
        // If no vertex was visited, minX stays above maxX and the result is null; only the top Y
        // is tracked, so PetExtent gets the x range, the z range and maxY.
        return if (minX > maxX) null else PetExtent(minX, maxX, minZ, maxZ, maxY)
    }

    /** The renderer wearer of the preview, minted once per base preview wearer. */
    private fun previewWearer(): Long = CosmeticWearers.previewWearer().let { PREVIEW_WEARERS.getOrPut(it) { Renderer.actorWearer(it, 0) } }

    /**
     * Paints the pet's dressed effects in this wearer's palette.
     *
     * No-op while the colourway and overrides are unchanged; a runtime failure is logged and the
     * paint still counts as done - effects must never fail a frame.
     */
    fun paintEffects(wearer: Long, colorway: Int, colors: Map<String, Int>?) {
        // Skipped entirely while the scene has no effects, so nothing is recorded either.
        if (!hasEffects) return
        val last = paints.get(wearer)
        // colors is compared by map equality, so a new map with the same entries counts as
        // unchanged, and two nulls match.
        if (last != null && last.colorway == colorway && last.colors == colors) return
        val custom = asset.customColors(colors)
        try {
            renderer.setEffectColors(wearer, colorway, custom?.slots, custom?.rgb)
        } catch (error: RuntimeException) {
            LOGGER.debug("Could not colour the effects of a pet", error)
        }
        paints.put(wearer, EffectPaint(colorway, colors))
    }

    /**
     * Whether this scene's pet paints any effects at all: the effects have some, and neither the
     * scene nor its effects have failed.
     */
    val hasEffects: Boolean get() = effects.hasEffects && !effectsFailed && !failed

    /** The dressed effects this scene stages. */
    val effectSource: EffectSource get() = effects.effectSource

    /**
     * Forgets this wearer's combat and palette bookkeeping and its renderer state.
     */
    fun forget(wearer: Long) {
        // The bookkeeping goes first, so even with a freed renderer the maps are cleared and the
        // next sighting sends combat and paint again.
        combatSent.remove(wearer)
        paints.remove(wearer)
        try {
            renderer.forgetWearer(wearer)
        } catch (freed: IllegalStateException) {
            LOGGER.debug("Skipped forgetting a pet of a freed scene", freed)
        }
    }

    /** Breaks the magnet rings anchored to this wearer. */
    fun breakRings(wearer: Long) {
        try {
            // A freed scene throws IllegalStateException, which is logged at debug and swallowed.
            renderer.breakRings(wearer)
        } catch (freed: IllegalStateException) {
            LOGGER.debug("Skipped breaking the rings of a pet of a freed scene", freed)
        }
    }

    override fun close() {
        // The effects close before the renderer they were built on.
        effects.close()
        renderer.close()
    }

    /**
     * Packs one row's signals, events, root and variables into the block at [base].
     *
     * Clears the whole row first, so nothing is left over from the slot's last tenant, and marks
     * the play and role records empty.
     */
    private fun fillRow(target: FloatArray, base: Int, root: FloatArray, variables: FloatArray, signals: PlayerSignalRecord, events: Int, detail: Int) {
        // Clearing the whole stride matters because rows are reused across frames and a Preview is
        // refilled in place.
        target.fill(0f, base, base + stride)
        signals.copyInto(target, base + signalsAt)
        target[base + eventsAt] = events.toFloat()
        target[base + detailAt] = detail.toFloat()
        root.copyInto(target, base + rootAt, endIndex = ROOT_FLOATS)

        // Variables are addressed by host ID.
        for (i in variableIds.indices) target[base + variablesAt + variableIds[i]] = variables[i]
        // NO_PLAY and a -1 role mark the shared-role records empty; add overwrites them only when
        // a role applies.
        if (playAt >= 0) target[base + playAt] = NO_PLAY
        if (roleAt >= 0) target[base + roleAt] = -1f
    }

    /**
     * Draws one posed row's skin through its bone palette, placed by [base] under [pose];
     * glowing vertices raise their light.
     */
    private fun draw(source: FloatArray, at: Int, clock: Double, pose: PoseStack.Pose, buffer: class_4588, light: Int, overlay: Int, base: Matrix4f) {
        // Example: with 4 frames and clock 1.0, floor(1.0 / 0.2) = 5 and 5 % 4 = 1, so offset is
        // 0.25 and scale 0.25; a UV v of 0.5 in a run whose offset is 0 samples 0.5 * 0.25 + 0.25
        // = 0.375.
        val frames = asset.frames

        // The baked strip stacks `frames` cells vertically; with motion on, a new cell shows
        // every STRIP_FRAME_SECONDS.
        val scale = 1f / frames
        // With motion off or a single cell, offset stays 0 and every run shows its cell 0.
        val motion = frames > 1 && PolyPlusCosmeticsConfig.cosmeticMotion != CosmeticMotion.OFF
        val offset = if (motion) {
            val frame = floor(clock / STRIP_FRAME_SECONDS).toLong() % frames
            frame.toFloat() / frames
        } else 0f

        var current = -1
        var b = 0
        for (r in 0 until runs.size / 4) {
            // Each run's V offset comes from the posed output, counted in cells and scaled into
            // the strip the same way as the UVs.
            val vOff = source[at + runsAt + r] * scale + offset
            val first = runs[r * 4 + 1] * 4
            for (v in first until first + runs[r * 4 + 2] * 4) {
                // Vertices are grouped by bone, so the basis is only rebuilt when the index moves.
                if (bones[v] != current) {
                    current = bones[v]
                    b = at + current * ROOT_FLOATS
                    // The source bone is a row-major 3x4 and Matrix4f.set takes columns, so the
                    // values go in transposed, with a 0, 0, 0, 1 bottom row.
                    BONE.set(
                        source[b], source[b + 4], source[b + 8], 0f,
                        source[b + 1], source[b + 5], source[b + 9], 0f,
                        source[b + 2], source[b + 6], source[b + 10], 0f,
                        source[b + 3], source[b + 7], source[b + 11], 1f,
                    )
                    // PLACED (placement times bone) transforms normals; MATRIX adds the pose's
                    // method_23761 matrix in front for positions.
                    PLACED.set(base).mul(BONE)
                    MATRIX.set(pose.method_23761()).mul(PLACED)
                }

                MATRIX.transformPosition(positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2], POSITION)
                PLACED.transformDirection(normals[v * 3], normals[v * 3 + 1], normals[v * 3 + 2], DIRECTION)
                val mag = DIRECTION.length()
                // A zero-length normal goes out as zero instead of dividing by zero.
                val inverse = if (mag > 0f) 1f / mag else 0f
                pose.method_56820(DIRECTION.x * inverse, DIRECTION.y * inverse, DIRECTION.z * inverse, NORMAL)

                // Colour -1 is opaque white; V is remapped into the current strip cell, and the
                // light is raised by the vertex's glow.
                buffer.method_23919(POSITION.x, POSITION.y, POSITION.z, -1, uvs[v * 2], uvs[v * 2 + 1] * scale + vOff, overlay, emissive(light, glow[v].toInt()), NORMAL.x, NORMAL.y, NORMAL.z)
            }
        }
    }

    /**
     * Hands the renderer the owner's combat state as a signal override, only on change.
     *
     * A freed renderer leaves the wearer unsent; logged quietly, because effects must never fail
     * a frame.
     */
    private fun syncCombat(wearer: Long, combat: Boolean) {
        // A wearer never sent reads as null, which never equals a Boolean, so the first call
        // always sends.
        if (combatSent.get(wearer) == combat) return
        try {
            renderer.setSignalOverride(wearer, 15, if (combat) 1f else 0f)
        } catch (error: IllegalStateException) {
            LOGGER.debug("Could not hand a pet its owner's combat state", error)
            // On failure the state is not recorded, so the next call tries again.
            return
        }
        combatSent.put(wearer, combat)
    }

    /** Latches drawing off after the runtime refused a frame. */
    private fun fail(error: RuntimeException) {
        // Nothing in this class clears failed, so add, compute, the previews and every draw stay
        // off for the scene's life.
        failed = true
        LOGGER.error("Stopped drawing pet cosmetic {} after plusrenderer failed to pose it", asset.id, error)
    }

    /** Forwards the motion setting to the renderer only when it changes. */
    private fun syncMotion() {
        val config = PolyPlusCosmeticsConfig.cosmeticMotion
        // A reference comparison with the last value sent; motion starts null, so the first frame
        // always sends. FULL, REDUCED and OFF go out as 0, 1 and 2.
        if (config === motion) return
        renderer.setMotion(when (config) { CosmeticMotion.FULL -> 0; CosmeticMotion.REDUCED -> 1; CosmeticMotion.OFF -> 2 })
        motion = config
    }

    /** Grows the row buffers to hold at least [needed] rows, keeping what was filled. */
    private fun ensureRows(needed: Int) {
        if (wearers.size >= needed) return
        // Doubling keeps growth amortised: from 4 rows, needing 5 grows every buffer to 8, and
        // copyOf keeps the rows already filled.
        val capacity = maxOf(needed, wearers.size * 2)
        wearers = wearers.copyOf(capacity)
        input = input.copyOf(capacity * stride)
        out = out.copyOf(capacity * outStride)
        placedRoots = placedRoots.copyOf(capacity * ROOT_FLOATS)
    }

    /** Raises both of the light's axes, block and sky, to at least the vertex's glow [level]. */
    private fun emissive(base: Int, level: Int): Int {
        // Packed light keeps block light in bits 4 to 7 and sky light in bits 20 to 23. Base
        // 0x00F00030 with level 7 gives block max(3, 7) = 7 and sky max(15, 7) = 15, so
        // 0x00F00070; bits outside the two nibbles are dropped.
        if (level == 0) return base
        return (maxOf((base shr 4) and 0xf, level) shl 4) or (maxOf((base shr 20) and 0xf, level) shl 20)
    }

    companion object {
        /** Floats one row's root occupies. */
        const val ROOT_FLOATS = 12

        /** Floats one row's anchor occupies. */
        const val ANCHOR_FLOATS = 4

        const val QUEUE_EFFECTS = true

        /** The empty play record's sentinel. */
        private const val NO_PLAY = -1f

        /** The one asset slot the scene loads. */
        private const val SLOT = 0

        /** How long each cell of an animated strip shows, in seconds. */
        private const val STRIP_FRAME_SECONDS = 0.2

        /** The starting row capacity; grown by doubling on demand. */
        private const val INITIAL_ROWS = 4

        /** The vertex colour: opaque white. */
        private const val WHITE = -1

        /** Handed to [PreviewEffects.place] when staging the preview's effects. */
        private const val PREVIEW_BODY_BLOCKS = 0.5f

        /** The renderer wearer minted per base preview wearer. */
        private val PREVIEW_WEARERS = HashMap<Long, Long>()

        /** One preview's packed variable block. */
        private val PREVIEW_VARIABLES = FloatArray(PetVariables.NAMES.size)
        private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/pets")

        /** Scratch: the pose times the placed bone. */
        private val MATRIX = Matrix4f()

        /** Scratch: the current bone's basis. */
        private val BONE = Matrix4f()

        /** Scratch: the placement times the bone. */
        private val PLACED = Matrix4f()

        /** Scratch: the frame's shift, the placement [emit] draws with. */
        private val SHIFT = Matrix4f()

        /** The identity placement previews draw and stage their effects with. */
        private val UNPLACED = Matrix4f()

        /**
         * Scratch for the normal before it is normalised; these matrices and vectors are shared by
         * every scene, so two draws running at the same time would overwrite each other.
         */
        private val DIRECTION = Vector3f()

        /**
         * Scratch for the transformed vertex position.
         */
        private val POSITION = Vector3f()

        /** Scratch for the transformed normal. */
        private val NORMAL = Vector3f()

        /** Model pixels per block. */
        private const val PIXELS_PER_BLOCK = 16f

        /**
         * Writes the 12-float root for a pet offset by (dx, dy, dz), yawed by [yawRadians] and
         * scaled by [scale], with model pixels scaled to blocks.
         */
        fun root(out: FloatArray, dx: Float, dy: Float, dz: Float, yawRadians: Float, scale: Float) {
            // Dividing by PIXELS_PER_BLOCK means scale 1 turns a 16-pixel model into one block;
            // the 0f goes to PetPose.root between the yaw and the scale.
            PetPose.root(out, dx, dy, dz, yawRadians, 0f, scale / PIXELS_PER_BLOCK)
        }

        /**
         * Writes the 12-float root for a GUI pet: yawed by [yawRadians], scaled from model pixels
         * by [scale], with the Y and Z axes flipped.
         */
        fun guiRoot(out: FloatArray, yawRadians: Float, scale: Float) {
            // Example: yaw 0 and scale 16 give kilo 1, so the rows read (1, 0, 0, 0), (0, -1, 0,
            // 0) and (0, 0, -1, 0): no turn, Y and Z flipped, no translation.
            val kilo = scale / PIXELS_PER_BLOCK
            val c = cos(yawRadians)
            val s = sin(yawRadians)
            out[0] = c * kilo
            out[1] = 0f
            out[2] = -s * kilo
            out[3] = 0f
            out[4] = 0f
            out[5] = -kilo
            out[6] = 0f
            out[7] = 0f
            out[8] = -s * kilo
            out[9] = 0f
            out[10] = -c * kilo
            out[11] = 0f
        }
    }
}
