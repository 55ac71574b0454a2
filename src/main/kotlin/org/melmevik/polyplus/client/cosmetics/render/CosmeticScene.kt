/*
 * Poses and draws one cosmetic for many players each frame through a plusrenderer Renderer. During
 * a frame, add, addBare and addArm each file one float row per wearer into a shared input array.
 * The first emit or computeFor of that frame then poses every pending row in spans, caches bone
 * matrices and texture offsets in the output array, plays or holds sound and particle events, and
 * gathers effect quads. Rows, held events and quads belong to a batch keyed by
 * CosmeticWearers.frame, and nextRow resets them when the frame changes. Per-wearer state such as
 * clips, paints, reactions and preview overrides stays in maps until forget. close frees the
 * native renderers, the sounds and the per-slot clones.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.mojang.blaze3d.vertex.PoseStack
import com.google.gson.JsonObject
import java.io.File
import java.lang.ref.Cleaner
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.joml.Matrix4f
import org.joml.Vector3f
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.CosmeticMotion
import org.melmevik.polyplus.client.CosmeticPhysics
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.assets.CosmeticBundles
import org.melmevik.polyplus.client.cosmetics.moments.Moment
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.render.PlayerRenderContext
import org.melmevik.polyplus.client.utils.CosmeticClock
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import net.minecraft.class_2960
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_591
import net.minecraft.class_630

/**
 * One rendered cosmetic: its [Renderer], the per-wearer rows fed this frame, and the skinned mesh they pose.
 *
 * Each wearer is filed as a row, all rows are posed in one plusrenderer call on the first emit, and every part then
 * emits from the cached output.
 */
class CosmeticScene private constructor(
    private val geometry: String?,
    val asset: CosmeticAsset?,
    meta: JsonObject?,
    slot: BodySlot,
    anchor: String?,
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val scale: Float,
) {
    /** A classic model, given as geometry JSON, attached to [slot]. */
    constructor(
        geometry: String,
        slot: BodySlot,
        anchor: String?,
        imageWidth: Int,
        imageHeight: Int,
        scale: Float,
    ) : this(geometry, null, null, slot, anchor, imageWidth, imageHeight, scale)

    /** A cosmetic from a parsed bundle, built from its asset and metadata. */
    constructor(parsed: CosmeticBundles.Parsed, slot: BodySlot, scale: Float) : this(
        geometry = null,
        asset = parsed.asset,
        meta = parsed.meta,
        slot = slot,
        anchor = null,
        imageWidth = 0,
        imageHeight = 0,
        scale = scale,
    )

    /**
     * The main renderer, which holds every wearer's rows. Property initialisers run before the
     * init block, so this and the cleaner registration below already exist when a failing init
     * calls close.
     */
    private val renderer: Renderer = Renderer()

    // The cleaner action captures the renderer and the asset but never the scene, so the scene stays collectable.
    private val cleanable: Cleaner.Cleanable = CLEANER.register(this, closer(renderer, asset))

    /**
     * The value from bodySlotName is passed to loadCosmetic with the anchor, and forSlot compares
     * it to decide whether a slot needs its own clone.
     */
    private val bodySlot = bodySlotName(slot)
    /**
     * A missing anchor is stored as an empty string, and forSlot turns it back into null when it
     * builds a clone.
     */
    private val anchorName = anchor ?: ""
    /**
     * The renderer's id for each of the eight PARTS; put places a part's twelve floats at
     * partIds[part] * 12 within the row.
     */
    private val partIds: IntArray
    /**
     * Renderer ids for life_time, delta_time and each signal query, indexed by the LIFE_TIME,
     * DELTA_TIME and FIRST_SIGNAL constants; query writes at that id's offset.
     */
    private val queryIds: IntArray
    /**
     * One more than the highest query id, so the query section spans every id. With no queries,
     * maxOrNull is null and this is zero.
     */
    private val queryCount: Int

    /** The sections each row carries, in the order plusrenderer lays them out. */
    private val sections = IntArray(9)
    /**
     * Floats per input row, from Renderer.inputLayout; row r starts at r * inputStride in input.
     */
    private val inputStride: Int
    /**
     * Offsets within a row from the same layout: the signal record, the events bitmask, the detail
     * level and the twelve-float root.
     */
    private val signalsOffset: Int
    private val eventsOffset: Int
    /**
     * Detail is written as zero when a row is filed. compute replaces it with the wearer's level,
     * or with 2 for a dropped bonus, just before posing.
     */
    private val detailOffset: Int
    /**
     * The root is read as a row-major 3x4 transform; play takes its translation from offsets 3, 7
     * and 11.
     */
    private val rootOffset: Int

    /** Where the clip index and its elapsed time sit in each row, or -1 when the cosmetic has no effects. */
    private val playOffset: Int
    /**
     * The skinned mesh, built once at load. Boots have their positions widened in place before
     * anything draws.
     */
    private val skin: CosmeticSkin
    /**
     * Floats per output row; emit reads twelve per bone from the row's start, then one texture
     * offset per run.
     */
    private val outputStride: Int

    /** Where the reacted colourway sits in each row's output, or -1 when nothing reads one back. */
    private val colorwayAt: Int

    /** One row of output, read by [sheetOffsetAt]. */
    private val probe: FloatArray

    /** Whether the asset carries effects, checked before every effect call. */
    val hasEffects: Boolean

    /** Loaded once with the cosmetic and released with it. */
    internal val sounds: Array<CosmeticSoundRef?>
    /**
     * Particle names indexed by an event's effect number when its kind is 2; an index out of range
     * plays nothing.
     */
    private val vanillaEmitters: Array<String?>
    /**
     * Colourway names from the metadata palette. A non-string entry keeps its place as an empty
     * name, so indices match those plusrenderer reports back.
     */
    private val colorways: List<String>

    /** The stable id of each palette slot. */
    internal val paletteSlots: List<String>

    /** Last recolour pushed per wearer, skipped while nothing changed. */
    private val paints = HashMap<Long, Paint>()

    /** The colourway each wearer's effects last reacted with. */
    private val reactions = HashMap<Long, Int>()

    /** Each preview wearer's own effect geometry. */
    private val previews = HashMap<Long, PreviewQuads>()

    /** The burst a wearer last fired, so an effect fires again per burst and not every frame. */
    private val previewFired = HashMap<Long, Int>()

    /** The signals each wearer holds overridden, so only a change reaches plusrenderer. */
    private val previewOverrides = HashMap<Long, Int>()

    /** The longest clip that does not repeat. */
    internal val clipSeconds: Float

    /** The clip names the asset carries, looked up by playback. */
    private val clipNames: List<String>
    /**
     * Each clip's length in seconds, indexed like clipNames; a missing or non-numeric length reads
     * as zero.
     */
    private val clipLengths: FloatArray

    /** Each moment's own clip and length, when the metadata names them. */
    private val momentPlans: Map<String, MomentPlan>?

    /** The clip each wearer is playing. */
    private val plays = HashMap<Long, ClipPlay>()
    /**
     * Textures for the effect quads, set by attachEffectTextures and read through effectSource and
     * every PreviewQuads.
     */
    var effectTextures: List<class_2960> = emptyList()
        private set

    /**
     * Set from outside. When true, showsModel and compute both pass the wearer through
     * bonusDropped.
     */
    internal var bonus: Boolean = false

    /**
     * Set first thing in close and never cleared; it is volatile, so other threads see the write.
     */
    @Volatile
    internal var closed = false
        private set

    /** The last motion strength synced to plusrenderer, so a setting is pushed once when it moves. */
    private var motion: CosmeticMotion? = null

    /** The mode and local wearer plusrenderer last ticked with, so neither is pushed again while nothing moved. */
    private var physicsMode = -1
    private var physicsWearer = 0L
    /**
     * The frame the current batch belongs to. Rows, computed, held events and quads all belong to
     * it, and nextRow resets them when CosmeticWearers.frame moves on.
     */
    private var batchFrame = -1
    /**
     * Rows filed this batch; indices below it are valid in every per-row array.
     */
    private var rows = 0
    /**
     * Rows already posed, never more than rows; everything from here up to rows waits for the next
     * compute.
     */
    private var computed = 0
    /**
     * Set once plusrenderer throws while posing and never cleared. After that, adds return -1,
     * emit draws nothing and effect calls do nothing.
     */
    private var failed = false
    /**
     * True once a collected row is filed this batch; collectedRow and staleRow skip their scan
     * otherwise.
     */
    private var anyCollected = false
    /**
     * Parallel per-row arrays, grown together by ensureRows and indexed by row. This one holds the
     * wearer id handed to plusrenderer with each row.
     */
    private var wearerIds = LongArray(INITIAL_ROWS)
    /**
     * The wearer object per row. It is null for rows unlinked by dropRows, and it is cleared for
     * every row when a new batch starts.
     */
    private var rowWearers = arrayOfNulls<CosmeticWearers.Wearer>(INITIAL_ROWS)

    /** Rows filed from a collected pose. */
    private var collectedRows = BooleanArray(INITIAL_ROWS)

    /** Collected rows no live pose has confirmed yet, whose events are held until one does. */
    private var unconfirmedRows = BooleanArray(INITIAL_ROWS)

    /** Rows that echo a collected row, so their effects are not read back twice. */
    private var echoRows = BooleanArray(INITIAL_ROWS)

    /** Held events: row, kind and effect per event, and five floats beside them. */
    private var heldInts = IntArray(HELD_INTS * 8)
    private var heldFloats = FloatArray(HELD_FLOATS * 8)
    /**
     * The number of held events; event i sits at i * HELD_INTS in heldInts and i * HELD_FLOATS in
     * heldFloats.
     */
    private var heldCount = 0
    /**
     * All rows' input floats back to back, row r at r * inputStride.
     */
    private var input: FloatArray
    /**
     * All rows' posed output, row r at r * outputStride; emit reads bones and run offsets from
     * there.
     */
    private var out: FloatArray
    /**
     * Scratch buffers that frameRows uses for spans not starting at row zero.
     */
    private var scratchIds = LongArray(0)
    private var scratchInput = FloatArray(0)
    private var scratchOut = FloatArray(0)
    /**
     * Six ints per event from effectEvents: the span-relative row at 0, the kind at 4 and the
     * effect index at 5. It starts with room for eight events and grows to fit.
     */
    private var eventInts = IntArray(6 * 8)
    /**
     * Five floats per event: an offset added to the root, then two values passed on to the sound
     * player.
     */
    private var eventFloats = FloatArray(5 * 8)

    /** The view the effect geometry is read back through, refreshed each batch from [CosmeticOrigin]. */
    private val view = FloatArray(12)
    /**
     * Buffer for one span's effect geometry at 27 floats per quad, regrown with a quarter to
     * spare.
     */
    private var geometryOut = FloatArray(0)

    /** Last batch's world origin, to shift the view when it moves. */
    private var viewEpoch = -1
    /**
     * The origin at that epoch, subtracted from the new origin to get the shift.
     */
    private var viewX = 0.0
    private var viewY = 0.0
    private var viewZ = 0.0

    /** This frame's effect quads, gathered across batches. */
    internal var quads = FloatArray(0)
        private set
    /**
     * The number of quads in quads that are valid this frame; nextRow resets it and geometry
     * appends to it.
     */
    internal var quadCount = 0
        private set

    /** The handle particles read this scene's effect geometry through. */
    internal val effectSource: EffectSource = object : EffectSource {
        // These getters read the scene's current fields, so the handle sees the latest texture
        // list and quad buffer even after either is replaced.
        override val effectTextures: List<class_2960> get() = this@CosmeticScene.effectTextures
        override val quads: FloatArray get() = this@CosmeticScene.quads
        override val quadCount: Int get() = this@CosmeticScene.quadCount

        // Answers false for any other frame without touching the batch.
        override fun computeFor(frame: Int): Boolean {
            if (!this@CosmeticScene.computeFor(frame)) return false

            // After posing, events still held for unconfirmed rows are dropped, so a later confirm
            // this frame does not play them.
            heldCount = 0
            return true
        }
    }

    /**
     * Releases the loaded sounds on close, or once the scene is unreachable; null when the bundle
     * has no sounds.
     */
    private var soundCleanable: Cleaner.Cleanable? = null

    /**
     * The animation last given to animate, replayed into each slot clone and into the rest
     * renderer.
     */
    private var animationJson: String? = null

    /** Set on a per-slot clone, naming the scene it was cloned from. Null means this is it. */
    private var definition: CosmeticScene? = null

    // Per-slot clones of a classic model, closed with their definition.
    private val slotScenes = HashMap<String, CosmeticScene>()

    /** A separate renderer that answers rest-pose queries. */
    private var rest: Renderer? = null
    /**
     * Frees the rest renderer; registered against this scene by restRenderer.
     */
    private var restCleanable: Cleaner.Cleanable? = null

    /**
     * The length passed to animate. It is zero until then, and clones copy it.
     */
    var animationSeconds = 0f
        private set

    /** Whether this scene is a set bonus's effect rather than a worn cosmetic (set as the bonus loads). */
    var isBonus = false

    /**
     * True after animate, or when the metadata lists animations or controllers.
     */
    var hasAnimation = false
        private set

    /**
     * True when buildSkin produced nothing. add then files a row only if the cosmetic has effects,
     * and addArm files none.
     */
    val isEmpty: Boolean

    /** Whether the texture sheet moves over time, tested once at load. */
    private val hasSheet: Boolean

    /**
     * True when a clip or controller runs, or when the texture sheet was found to move at load.
     */
    val isAnimated: Boolean
        get() = hasAnimation || hasSheet

    init {
        try {
            // Loading comes first, since partId, queryId, hasEffects and the skin all ask the
            // loaded renderer.
            load(renderer)
            partIds = IntArray(PARTS.size) { renderer.partId(PARTS[it]) }
            queryIds = IntArray(QUERIES.size) { renderer.queryId(QUERIES[it]) }
            queryCount = (queryIds.maxOrNull() ?: -1) + 1
            colorways = namesOf(meta, "palette", "colorways")
            hasEffects = asset != null && renderer.hasEffects()
            // The section counts feed both layouts: eight parts, the query count, section 2 always
            // one, an effects section only with effects, and a colourway section only for an asset
            // that has colourways.
            sections[0] = PART_COUNT
            sections[1] = queryCount
            sections[2] = 1
            sections[6] = if (asset != null && colorways.isNotEmpty()) 1 else 0
            sections[4] = if (hasEffects) 1 else 0
            val layout = IntArray(9)
            // inputLayout fills layout with the section offsets, and with the stride at index 7.
            Renderer.inputLayout(sections, layout)
            inputStride = layout[7]
            signalsOffset = layout[0]
            eventsOffset = layout[1]
            detailOffset = layout[2]
            rootOffset = layout[3]
            playOffset = if (hasEffects) layout[5] else -1
            // buildSkin must run before any of the skin arrays are read.
            isEmpty = renderer.buildSkin() == 0
            skin = CosmeticSkin(
                renderer.skinPositions(),
                renderer.skinNormals(),
                renderer.skinUvs(),
                renderer.skinGlow(),
                renderer.skinBones(),
                renderer.skinRuns(),
                renderer.skinBoneCount(),
            )
            // Boots are widened before the skin is used anywhere.
            if (slot == BodySlot.Boots) fitOverPants(skin)
            val output = IntArray(12)
            // outputLayout fills output. Index 9 is the stride, index 3 tells whether a colourway
            // section exists, and index 7 is that section's offset.
            renderer.outputLayout(sections, output)
            outputStride = output[9]
            colorwayAt = if (output[3] > 0) output[7] else -1
            // probe must hold a full output row, as well as the bones and run offsets that
            // sheetOffsetAt reads.
            probe = FloatArray(max(outputStride, skin.boneCount * 12 + skin.runs.size / 4))
            // Room for four rows to start; ensureRows doubles this as rows are added.
            input = FloatArray(inputStride * INITIAL_ROWS)
            out = FloatArray(outputStride * INITIAL_ROWS)
            // Only a non-empty classic model is probed. A nonzero first-run offset at 0.3 seconds
            // means the sheet moves. The probe poses input row 0, which is still all zeros here.
            hasSheet = asset == null && !isEmpty && sheetOffsetAt(SECOND_SHEET_FRAME_SECONDS) != 0f
            sounds = EffectMedia.sounds(asset, meta)
            if (sounds.isNotEmpty()) {
                // releaser receives only the sounds, and the scene is passed only as the object to
                // watch.
                soundCleanable = EffectMedia.CLEANER.register(this, EffectMedia.releaser(sounds))
            }
            vanillaEmitters = EffectMedia.vanilla(meta)
            paletteSlots = slotIdsOf(meta)
            clipSeconds = clipSecondsOf(meta)
            // Clip entries that are not objects are dropped before names and lengths are read, so
            // clipNames and clipLengths share indices.
            val clipEntries = meta?.let { CosmeticBundles.array(it, "clips") }
                ?.mapNotNull { entry -> entry.takeIf { it.isJsonObject }?.asJsonObject }
                ?: emptyList()
            // A clip with no string name keeps its index with an empty name.
            clipNames = clipEntries.map { entry ->
                entry.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            }
            clipLengths = FloatArray(clipEntries.size) { index ->
                clipEntries[index].get("length")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: 0f
            }
            // momentPlansOf checks clip indices against clipLengths, so it must run after
            // clipLengths is set.
            momentPlans = momentPlansOf(meta)
            // meta is null for a classic model, so its hasAnimation comes only from animate.
            if (meta != null) {
                hasAnimation = (CosmeticBundles.array(meta, "animations")?.size() ?: 0) > 0 ||
                    (CosmeticBundles.array(meta, "controllers")?.size() ?: 0) > 0
            }
            // Starts playback of the loaded slot at the current clock.
            renderer.play(SLOT, CosmeticClock.seconds())
        } catch (e: RuntimeException) {
            close()
            throw e
        }
    }

    /** Where a colourway name sits in [colorways], built on the first lookup. The first of equal names wins. */
    private val colorwayIndices: Map<String, Int> by lazy(LazyThreadSafetyMode.NONE) {
        // Walking backwards lets an earlier name overwrite a later one. For a, b, a the map holds
        // a to 0 and b to 1.
        HashMap<String, Int>(colorways.size * 2).apply {
            for (at in colorways.indices.reversed()) put(colorways[at], at)
        }
    }

    /**
     * The slot's own scene, built on first need and kept until this scene closes. A classic model cannot render two
     * slots from one scene, so each further slot gets a clone that shares this scene's animation.
     *
     * A clone that fails to build is logged and this scene is returned instead.
     */
    internal fun forSlot(slot: BodySlot): CosmeticScene {
        // A clone hands the request back to its definition, so every clone hangs off one scene and
        // none is cloned again.
        definition?.let { return it.forSlot(slot) }

        // Only a classic model has geometry; an asset scene returns itself here.
        val source = geometry ?: return this

        // An asset already fits every slot in one scene.
        if (asset != null) return this

        val body = bodySlotName(slot)
        // The slot this scene was built for is served by the scene itself.
        if (body == bodySlot) return this

        // slotScenes is locked, so two threads asking for the same slot build at most one clone;
        // the return inside the lock leaves forSlot directly.
        return synchronized(slotScenes) {
            slotScenes[body]?.let { return it }

            val clone = try {
                // A fresh scene loads the same geometry, anchor, sheet size and scale, attached to
                // the new slot.
                CosmeticScene(source, slot, anchorName.ifEmpty { null }, imageWidth, imageHeight, scale)
            } catch (e: RuntimeException) {
                LOGGER.warn("Could not attach a cosmetic to the {} slot", body, e)
                return this
            }

            // Marking the clone routes its own forSlot back here.
            clone.definition = this
            animationJson?.let { json ->
                try {
                    // The clone gets the definition's animation and length. If that throws, the
                    // clone is kept without animation.
                    clone.animate(json, animationSeconds)
                } catch (e: RuntimeException) {
                    LOGGER.debug("Could not animate a cosmetic in the {} slot", body, e)
                }
            }

            // A clone is stored only after it was built, so a slot whose clone failed is tried
            // again on the next call.
            slotScenes[body] = clone
            clone
        }
    }

    /**
     * Plays an animation over the classic model and records its length. An asset carries its own animations, so this
     * does nothing for one.
     */
    fun animate(json: String, seconds: Float) {
        if (asset != null) return

        // Loads the animation and restarts playback at the current clock. The json is kept so that
        // clones and a rest renderer built later replay it.
        renderer.loadAnimation(SLOT, json)
        renderer.play(SLOT, CosmeticClock.seconds())
        animationJson = json
        hasAnimation = true
        animationSeconds = seconds
    }

    /**
     * The flattened mesh positions at [seconds], posed on a separate renderer that holds no game parts, so the
     * wearers' rows on the main one are left alone.
     */
    fun restPositions(seconds: Float): FloatArray {
        // The rest renderer is built on first use and reused after that.
        val pose = rest ?: restRenderer()

        // Game parts are cleared before every pose, so nothing fed earlier affects the rest pose.
        pose.clearGameParts()
        pose.pose(seconds)
        pose.buildMesh(1)

        return pose.meshPositions()
    }

    /**
     * One write replaces the list, and effectSource and every PreviewQuads read it through
     * getters, so they see the change at once.
     */
    internal fun attachEffectTextures(textures: List<class_2960>) {
        effectTextures = textures
    }

    /**
     * Feeds one wearer's posed model and files the row. Returns the row [emit] reads, or -1 when nothing is drawn.
     *
     * A [collect] row is filed from a pose gathered ahead of the draw. A live row that matches a collected row of the
     * same wearer reuses it; one that does not replaces it while it is still unposed, or else echoes it.
     */
    internal fun add(
        wearer: CosmeticWearers.Wearer,
        model: class_591,
        context: PlayerRenderContext,
        backOffset: Float,
        events: Int,
        root: FloatArray,
        collect: Boolean = false,
    ): Int {
        // A cosmetic with no mesh still needs rows when it has effects, since its effects read the
        // wearer.
        if (isEmpty && !hasEffects) {
            return -1
        }

        if (failed) {
            return -1
        }

        // nextRow may start a new batch and grows the arrays. The row is written here but counted
        // only if it is kept below. When the pose matches a collected row, the data stays beyond
        // rows and the next add overwrites it.
        val base = nextRow() * inputStride
        // Parts fill the first PART_COUNT * 12 floats, and the queries follow right after them.
        feedParts(model, backOffset, base)
        feedQueries(context, base + PART_COUNT * 12)
        context.signals.copyInto(input, base + signalsOffset)
        // Events are a bitmask stored as a float; the stale path below ORs two of them together.
        input[base + eventsOffset] = events.toFloat()

        // Settled per wearer in [compute].
        input[base + detailOffset] = 0f
        // The root's twelve floats are copied, so the caller may reuse its array.
        System.arraycopy(root, 0, input, base + rootOffset, 12)

        var echoOf = -1
        // Collected rows and preview rows skip matching and are always appended.
        if (!collect && !wearer.preview) {
            // While positions are rebased, the live root first snaps to a nearby collected root,
            // so the comparison below can match.
            if (CosmeticView.rebased) adoptCollectedRoot(wearer.id, base)
            // The clip slot is written before matching, so the live row is complete when it is
            // compared.
            writePlay(base, wearer.id)

            // An exact match reuses the collected row. The live wearer object takes it over, and
            // its held events play at that row.
            val collected = collectedRow(wearer.id, base)
            if (collected >= 0) {
                rowWearers[collected] = wearer
                confirm(collected, collected)
                CosmeticWearers.drawn(wearer, this)
                if (hasEffects) CosmeticEffects.pending(effectSource)

                return collected
            }

            // A collected row not yet posed takes the live pose in its place, keeping the events it already had.
            val stale = staleRow(wearer.id)
            // A stale index at or above computed has not been posed yet. A missing row gives -1,
            // which fails here because computed is never negative.
            if (stale >= computed && unconfirmedRows[stale]) {
                // Example: collected events 1 and live events 2 give 3 in the reused row, so
                // nothing the collected pose raised is lost.
                val collectedEvents = input[stale * inputStride + eventsOffset].toInt()
                input[base + eventsOffset] = (collectedEvents or input[base + eventsOffset].toInt()).toFloat()
                // The whole live row overwrites the stale one in place, which then counts as an
                // ordinary live row.
                System.arraycopy(input, base, input, stale * inputStride, inputStride)
                rowWearers[stale] = wearer
                collectedRows[stale] = false
                unconfirmedRows[stale] = false
                CosmeticWearers.drawn(wearer, this)
                if (hasEffects) CosmeticEffects.pending(effectSource)

                return stale
            }
            // A collected row that is already posed or confirmed stays, and the live row becomes
            // its echo.
            echoOf = stale
        }
        // From here the row at base is kept, and rows is its index.
        wearerIds[rows] = wearer.id
        rowWearers[rows] = wearer
        collectedRows[rows] = collect
        // A collected row starts unconfirmed, so its events are held until a live pose of the same
        // wearer confirms it.
        unconfirmedRows[rows] = collect
        if (collect) anyCollected = true
        echoRows[rows] = echoOf >= 0
        // Held events of the collected row play at the echo's root, which is the live one.
        if (echoOf >= 0) confirm(echoOf, rows)
        CosmeticWearers.drawn(wearer, this)

        if (wearer.preview) {
            // Preview wearers follow the try-on mask.
            syncOverrides(wearer.id, PreviewTryOn.overrideMask())
            if (hasEffects) {
                previews.getOrPut(wearer.id) { PreviewQuads() }
                // Preview effects fire once per firing serial, not once per frame.
                firePreview(wearer.id)
            }
        } else {
            // Other wearers get the lobby mask only while some override is held or the lobby scope
            // is on, so a clearing mask still reaches plusrenderer.
            if (previewOverrides.isNotEmpty() || PreviewTryOn.inLobbyScope()) {
                syncOverrides(wearer.id, PreviewTryOn.lobbyOverrideMask())
            }

            if (hasEffects) CosmeticEffects.pending(effectSource)
        }
        writePlay(base, wearer.id)

        // Returns the new row's index, then counts it.
        return rows.also { rows++ }
    }

    /** The collected row of this wearer whose input matches the row at [base], or -1. */
    private fun collectedRow(wearer: Long, base: Int): Int {
        if (!anyCollected) return -1
        for (row in 0 until rows) {
            // Both the wearer id and CosmeticRows.same, given the events and detail offsets, must
            // agree; the first such row wins.
            if (collectedRows[row] && wearerIds[row] == wearer &&
                CosmeticRows.same(input, row * inputStride, base, inputStride, eventsOffset, detailOffset)
            ) {
                return row
            }
        }

        return -1
    }

    /** Takes the collected row's root when it is near the live one, so the two rows line up. */
    private fun adoptCollectedRoot(wearer: Long, base: Int) {
        val collected = staleRow(wearer)
        if (collected < 0) return
        val from = collected * inputStride + rootOffset
        val to = base + rootOffset
        // The collected root is copied only when CosmeticRows.nearRoot judges the two roots close;
        // otherwise the live root stands and the rows will not match.
        if (CosmeticRows.nearRoot(input, from, to, 12)) {
            System.arraycopy(input, from, input, to, 12)
        }
    }

    /** The collected row of this wearer, whatever its pose, or -1. */
    private fun staleRow(wearer: Long): Int {
        if (!anyCollected) return -1
        for (row in 0 until rows) {
            // The first collected row of this wearer wins, posed or not.
            if (collectedRows[row] && wearerIds[row] == wearer) return row
        }

        return -1
    }

    /** Confirms [row] and plays the events held for it at [anchor]. */
    private fun confirm(row: Int, anchor: Int) {
        unconfirmedRows[row] = false
        if (heldCount == 0) return
        // Events held for other rows are compacted to the front in order. Example: with events
        // held for rows 2, 5 and 2, confirming row 2 plays the first and third and moves row 5's
        // event to index 0.
        var kept = 0
        for (i in 0 until heldCount) {
            val ints = i * HELD_INTS
            val floats = i * HELD_FLOATS
            if (heldInts[ints] == row) {
                play(anchor, heldInts[ints + 1], heldInts[ints + 2], heldFloats, floats)
            } else {
                if (kept != i) {
                    System.arraycopy(heldInts, ints, heldInts, kept * HELD_INTS, HELD_INTS)
                    System.arraycopy(heldFloats, floats, heldFloats, kept * HELD_FLOATS, HELD_FLOATS)
                }
                kept++
            }
        }
        heldCount = kept
    }

    /** Copies one event out of the shared buffers, which the next batch rewrites. */
    private fun hold(row: Int, kind: Int, effect: Int, floats: FloatArray, at: Int) {
        // Both arrays double together, so heldFloats always has HELD_FLOATS entries per HELD_INTS
        // slot; they start with room for eight events.
        if ((heldCount + 1) * HELD_INTS > heldInts.size) {
            heldInts = heldInts.copyOf(heldInts.size * 2)
            heldFloats = heldFloats.copyOf(heldFloats.size * 2)
        }
        val ints = heldCount * HELD_INTS
        heldInts[ints] = row
        heldInts[ints + 1] = kind
        heldInts[ints + 2] = effect
        System.arraycopy(floats, at, heldFloats, heldCount * HELD_FLOATS, HELD_FLOATS)
        heldCount++
    }

    /** Plays a sound (kind 1) or a vanilla particle (kind 2) at the row's root plus the event's offset. */
    private fun play(row: Int, kind: Int, effect: Int, floats: FloatArray, f: Int) {
        // A row unlinked by dropRows or by a new batch has no wearer, so its event is dropped.
        val wearer = rowWearers.getOrNull(row) ?: return
        val root = row * inputStride + rootOffset
        // World position is CosmeticOrigin, plus the root's translation at offsets 3, 7 and 11,
        // plus the event's offset.
        val x = CosmeticOrigin.x + input[root + 3] + floats[f]
        val y = CosmeticOrigin.y + input[root + 7] + floats[f + 1]
        val z = CosmeticOrigin.z + input[root + 11] + floats[f + 2]
        when (kind) {
            1 -> sounds.getOrNull(effect)?.let {
                // The two trailing event floats and whether the wearer is local go to the sound
                // player.
                CosmeticSoundPlayer.play(it, x, y, z, floats[f + 3], floats[f + 4], wearer.local)
            }
            2 -> vanillaEmitters.getOrNull(effect)?.let { CosmeticSoundPlayer.particle(it, x, y, z) }
        }
    }

    /** The wearer's own preview geometry, or null when there is none to draw. */
    internal fun previewSource(wearer: Long): EffectSource? =
        if (hasEffects && !failed) previews[wearer] else null

    /** Whether this wearer already has a row this frame, confirming it if it was collected. */
    internal fun claimRow(wearer: Long): Boolean {
        // Rows from an earlier frame never count.
        if (batchFrame != CosmeticWearers.frame) return false
        for (row in 0 until rows) {
            // Rows unlinked by dropRows are skipped.
            if (wearerIds[row] != wearer || rowWearers[row] == null) continue
            // A claim counts as a live sighting, so the held events of a collected row play at its
            // own root.
            if (unconfirmedRows[row]) confirm(row, row)

            return true
        }

        return false
    }

    /** Adds a wearer with the body at rest, so effects that read the wearer still run when the body is not drawn. */
    internal fun addBare(
        wearer: CosmeticWearers.Wearer,
        signals: PlayerSignalRecord,
        events: Int,
        root: FloatArray,
    ): Int {
        // Without effects a bare row would draw nothing, so none is filed.
        if (!hasEffects || failed) return -1

        val row = nextRow()
        val base = row * inputStride
        // The row is zeroed first, since it may hold data from an earlier frame or from a
        // discarded add.
        input.fill(0f, base, base + inputStride)
        // Every part takes its rest pose: pivot and position at REST_X and REST_Y, no rotation,
        // unit scale.
        restParts(base)
        val queries = base + PART_COUNT * 12
        // life_time stays zero here. delta_time is a fixed 0.05, one twentieth of a second, the
        // same unit as ageInTicks / 20 elsewhere.
        query(queries, DELTA_TIME, 0.05f)
        for (i in 0 until 24) query(queries, FIRST_SIGNAL + i, signals.query(i))
        signals.copyInto(input, base + signalsOffset)
        input[base + eventsOffset] = events.toFloat()
        input[base + detailOffset] = 0f
        System.arraycopy(root, 0, input, base + rootOffset, 12)
        writePlay(base, wearer.id)
        wearerIds[row] = wearer.id
        rowWearers[row] = wearer
        collectedRows[row] = false
        unconfirmedRows[row] = false
        echoRows[row] = false
        CosmeticWearers.drawn(wearer, this)

        // Preview wearers read geometry through their own PreviewQuads, so only other wearers mark
        // the shared source pending.
        if (!wearer.preview) CosmeticEffects.pending(effectSource)

        return rows.also { rows++ }
    }

    /** Adds a held arm as its own row, with every other part at rest. */
    internal fun addArm(
        wearer: CosmeticWearers.Wearer,
        arm: class_630,
        right: Boolean,
        signals: PlayerSignalRecord,
        events: Int,
        ageInTicks: Float,
        root: FloatArray,
    ): Int {
        // A held arm draws the mesh, so an empty mesh files no row, with or without effects.
        if (isEmpty || failed) return -1

        val row = nextRow()
        val base = row * inputStride
        input.fill(0f, base, base + inputStride)
        restParts(base)
        // The arm keeps its own pose with the pivot of its side; the right arm sits at -ARM_X.
        if (right) feed(base, RIGHT_ARM, arm, -ARM_X, ARM_Y) else feed(base, LEFT_ARM, arm, ARM_X, ARM_Y)

        val queries = base + PART_COUNT * 12
        query(queries, LIFE_TIME, ageInTicks / 20f)
        query(queries, DELTA_TIME, 0.05f)
        for (i in 0 until 24) query(queries, FIRST_SIGNAL + i, signals.query(i))
        signals.copyInto(input, base + signalsOffset)
        input[base + eventsOffset] = events.toFloat()
        input[base + detailOffset] = 0f
        System.arraycopy(root, 0, input, base + rootOffset, 12)
        writePlay(base, wearer.id)
        wearerIds[row] = wearer.id
        rowWearers[row] = wearer
        collectedRows[row] = false
        unconfirmedRows[row] = false
        echoRows[row] = false
        CosmeticWearers.drawn(wearer, this)

        // Hand rows never mark the effect source pending, which matches compute: it reads no
        // effects back for hand spans.
        return rows.also { rows++ }
    }

    /** Fires a named effect for one wearer. False when it did not fire. */
    internal fun fireEffect(wearer: Long, name: String): Boolean =
        if (!hasEffects || failed) {
            false
        } else {
            try {
                // The renderer's answer is returned as it is; a freed renderer counts as not
                // fired.
                renderer.fireEffect(wearer, name)
            } catch (closed: IllegalStateException) {
                // The renderer was freed behind its handle.
                LOGGER.debug("Skipped an effect of a freed cosmetic", closed)
                false
            }
        }

    /**
     * The call reaches the renderer only while effects can run. A freed renderer is logged and
     * skipped.
     */
    internal fun setSeedWearer(wearer: Long, seedWearer: Long) {
        if (hasEffects && !failed) {
            try {
                renderer.setSeedWearer(wearer, seedWearer)
            } catch (closed: IllegalStateException) {
                LOGGER.debug("Skipped seeding a wearer of a freed cosmetic", closed)
            }
        }
    }

    /** Starts the clip for a moment. Without a plan it plays for at least three seconds. */
    internal fun startClip(wearer: Long, name: String, at: Double) {
        // Without effects a row has no play slot.
        if (playOffset < 0) return
        // Once 64 wearers hold clips, ended ones are pruned before adding. The map can still grow
        // past that when every clip is live.
        if (plays.size >= MAX_PLAYS) plays.values.removeIf { at > it.until }

        val plan = momentPlans?.get(name)
        val clip = plan?.clip ?: momentClip(name)
        // Example: an unplanned moment whose clip lasts 1.2 seconds plays for 3, one lasting 4.5
        // plays for 4.5, and NO_CLIP plays for 3.
        val seconds = plan?.seconds ?: max(3f, if (clip >= 0) clipLengths[clip] else 0f)
        // A new clip replaces the wearer's previous one and starts at the given time.
        plays[wearer] = ClipPlay(clip, at, at + seconds)
    }

    /**
     * The planned length of a moment, or null when it has no plan or the metadata lists no
     * moments.
     */
    internal fun momentSeconds(name: String): Float? = momentPlans?.get(name)?.seconds

    /**
     * A clip named for the moment, in Bedrock's dotted form or the bare one, or the first clip when no clip is named
     * for any moment.
     */
    private fun momentClip(moment: String): Int {
        // A clip named for this very moment wins.
        val own = clipNames.indexOfFirst { playsMoment(it, moment) }
        if (own >= 0) return own
        // If any clip is named for some moment, the asset names its moments and an unnamed one
        // plays nothing; otherwise the first clip stands in for every moment.
        val authored = Moment.entries.any { m -> clipNames.any { playsMoment(it, m.effectName) } }
        return if (authored || clipNames.isEmpty()) NO_CLIP else 0
    }

    /**
     * Example: the moment jump matches a clip named jump, or one named animation.wings.jump, where
     * the dotted suffix follows the prefix.
     */
    private fun playsMoment(clip: String, moment: String): Boolean =
        clip == moment || (clip.startsWith(BEDROCK_CLIP_PREFIX) && clip.removePrefix(BEDROCK_CLIP_PREFIX).endsWith(".$moment"))

    internal fun showsModel(wearer: CosmeticWearers.Wearer, slot: BodySlot): Boolean {
        // A dropped bonus is hidden in every slot.
        if (bonus && bonusDropped(wearer, CosmeticWearers.detail(wearer))) return false
        // Every slot but EffectB always shows. EffectB shows only while a clip plays and effects
        // are shown.
        if (slot != BodySlot.EffectB) return true

        // livePlay also drops a clip that has ended.
        livePlay(wearer.id) ?: return false
        return effectsShown(wearer)
    }

    /** A bonus cosmetic is dropped below full detail, except in first person. */
    private fun bonusDropped(wearer: CosmeticWearers.Wearer, level: Int): Boolean =
        bonus && level != 0 && !wearer.firstPerson

    /**
     * Effects are hidden when motion is off or when the wearer's detail is 2.
     */
    private fun effectsShown(wearer: CosmeticWearers.Wearer): Boolean =
        PolyPlusCosmeticsConfig.cosmeticMotion != CosmeticMotion.OFF && CosmeticWearers.detail(wearer) != 2

    /** The wearer's clip while it runs, dropping it once it has ended. */
    private fun livePlay(wearer: Long): ClipPlay? {
        if (plays.isEmpty()) return null
        val play = plays[wearer] ?: return null
        // A clip still counts at its exact end time.
        if (CosmeticWearers.clock <= play.until) return play
        plays.remove(wearer)
        return null
    }

    private fun writePlay(base: Int, wearer: Long) {
        if (playOffset < 0) return
        val play = livePlay(wearer)
        // The clip index goes in the first float and the elapsed seconds in the second; with no
        // clip it writes NO_CLIP and zero.
        input[base + playOffset + 0] = (play?.clip ?: NO_CLIP).toFloat()
        input[base + playOffset + 1] = if (play != null) (CosmeticWearers.clock - play.started).toFloat() else 0f
    }

    /** Where [name] sits in the colourways the bundle carries, or -1 for none. */
    internal fun colorwayIndex(name: String?): Int =
        if (name == null || colorways.isEmpty()) -1 else colorwayIndices[name] ?: -1

    /** The colourway the wearer's effects last reacted with, or -1 for none. */
    internal fun reactionColorway(wearer: Long): Int =
        if (reactions.isEmpty()) -1 else reactions[wearer] ?: -1

    /** The assigned colours per palette slot, or null when there are none to apply. */
    internal fun custom(colors: Map<String, Int>?): CustomColors? = CustomColors.of(paletteSlots, colors)

    /** Resolves the colourway name and colours one wearer's effects. */
    internal fun paint(wearer: Long, colorway: String?, colors: Map<String, Int>?) =
        paint(wearer, colorwayIndex(colorway), colors)

    /** Colours one wearer's effects, skipping the upload when nothing has changed. */
    internal fun paint(wearer: Long, colorway: Int, colors: Map<String, Int>?) {
        // Nothing is uploaded or recorded without effects or after a posing failure.
        if (!hasEffects || failed) return

        val last = paints[wearer]
        // An unchanged colourway and an equal colour map skip the upload; the maps are compared
        // with equals.
        if (last != null && last.colorway == colorway && last.colors == colors) return

        val custom = custom(colors)
        try {
            // When custom is null, null slots and colours are passed on.
            renderer.setEffectColors(wearer, colorway, custom?.slots, custom?.rgb)
        } catch (e: RuntimeException) {
            LOGGER.debug("Could not colour the effects of a cosmetic", e)
        }

        // The paint is recorded even when the upload threw, so a failing colour is not retried
        // until the colourway or colours change.
        paints[wearer] = Paint(colorway, colors)
    }

    /** Poses this frame's rows if [frame] is the current batch, and says whether it was. */
    internal fun computeFor(frame: Int): Boolean {
        if (frame != batchFrame) return false
        // compute returns at once when every row is posed, so repeated calls are cheap.
        compute()

        return true
    }

    /** Emits one row's mesh, posing its vertices from the cached bone matrices. */
    internal fun emit(
        frame: Int,
        row: Int,
        pose: PoseStack.Pose,
        buffer: class_4588,
        lightCoords: Int,
        overlayCoords: Int,
        color: Int,
    ) {
        // A negative row, a row of another frame or a row past the batch draws nothing.
        if (row < 0 || frame != batchFrame || row >= rows) return

        // The first emit of a frame poses every pending row. If posing failed, the row stays
        // uncomputed and nothing is drawn.
        if (row >= computed) compute()
        if (row >= computed) return

        val skin = skin
        val out = out
        val runs = skin.runs
        val bones = skin.bones
        val positions = skin.positions
        val normals = skin.normals
        val uvs = skin.uvs
        val glow = skin.glow

        // Twelve floats per bone for this row, followed by one texture offset per run.
        val at = row * outputStride
        val offsets = at + skin.boneCount * 12
        // The bone matrix is rebuilt only when the bone changes between consecutive vertices; -1
        // forces a rebuild on the first vertex.
        var bone = -1
        var m = 0
        for (run in 0 until runs.size / 4) {
            val vOffset = out[offsets + run]

            // Each run is four ints; the second and third give its start and length in quads of four vertices.
            val start = runs[run * 4 + 1] * 4
            val end = start + runs[run * 4 + 2] * 4
            for (i in start until end) {
                if (bones[i] != bone) {
                    bone = bones[i]
                    m = at + bone * 12

                    // The bone is a row-major 3x4 matrix; JOML takes it column by column.
                    BONE.set(
                        out[m],
                        out[m + 4],
                        out[m + 8],
                        0f,
                        out[m + 1],
                        out[m + 5],
                        out[m + 9],
                        0f,
                        out[m + 2],
                        out[m + 6],
                        out[m + 10],
                        0f,
                        out[m + 3],
                        out[m + 7],
                        out[m + 11],
                        1f,
                    )
                    // MATRIX becomes the pose's matrix times the bone, so positions go through the
                    // bone and then the pose. MATRIX, BONE, POSITION and NORMAL are shared by
                    // every scene, so emits must not run on two threads at once.
                    MATRIX.set(pose.method_23761()).mul(BONE)
                }

                MATRIX.transformPosition(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2], POSITION)

                // The normal is turned by the bone's rotation part and renormalised before the pose applies its own.
                val nx = normals[i * 3]
                val ny = normals[i * 3 + 1]
                val nz = normals[i * 3 + 2]
                // Each component dots the normal with the first three floats of one bone row,
                // leaving out the translation at 3, 7 and 11.
                val tx = out[m] * nx + out[m + 1] * ny + out[m + 2] * nz
                val ty = out[m + 4] * nx + out[m + 5] * ny + out[m + 6] * nz
                val tz = out[m + 8] * nx + out[m + 9] * ny + out[m + 10] * nz
                val length = sqrt(tx * tx + ty * ty + tz * tz)
                // A zero-length normal stays zero instead of dividing by zero.
                val inverse = if (length > 0f) 1f / length else 0f
                pose.method_56820(tx * inverse, ty * inverse, tz * inverse, NORMAL)

                // The vertex's glow byte is read as an int level.
                val light = emissive(lightCoords, glow[i].toInt())
                // The run's offset from the output is added to v only.
                buffer.method_23919(
                    POSITION.x,
                    POSITION.y,
                    POSITION.z,
                    color,
                    uvs[i * 2],
                    uvs[i * 2 + 1] + vOffset,
                    overlayCoords,
                    light,
                    NORMAL.x,
                    NORMAL.y,
                    NORMAL.z,
                )
            }
        }
    }

    /** Drops everything kept for a wearer, here and in plusrenderer. */
    internal fun forget(wearer: Long) {
        // dropRows runs first, unlinking the wearer's current rows and held events, so nothing
        // more plays for them this frame.
        dropRows(wearer)
        plays.remove(wearer)
        paints.remove(wearer)
        reactions.remove(wearer)
        previews.remove(wearer)
        previewFired.remove(wearer)
        previewOverrides.remove(wearer)
        try {
            // The renderer forgets the wearer last. A freed renderer is only logged.
            renderer.forgetWearer(wearer)
        } catch (closed: IllegalStateException) {
            LOGGER.debug("Skipped forgetting a wearer of a freed cosmetic", closed)
        }
    }

    /**
     * Passed straight to the renderer; a freed renderer is only logged.
     */
    internal fun breakRings(wearer: Long) {
        try {
            renderer.breakRings(wearer)
        } catch (closed: IllegalStateException) {
            LOGGER.debug("Skipped breaking the rings of a freed cosmetic", closed)
        }
    }

    /** Frees the renderers, the sounds and every per-slot clone. */
    fun close() {
        // The flag is set first. Cleanable.clean runs each action at most once, so a second close,
        // or the cleaner later on, frees nothing twice.
        closed = true
        soundCleanable?.clean()
        restCleanable?.clean()
        cleanable.clean()
        // Clones are taken out under the lock and closed outside it. A clone's own slotScenes
        // stays empty, since its forSlot goes to the definition.
        val scenes = synchronized(slotScenes) {
            slotScenes.values.toList().also { slotScenes.clear() }
        }
        for (scene in scenes) scene.close()
    }

    /** Brightens a glowing face to at least its glow level, on both the block and the sky channel. */
    private fun emissive(base: Int, level: Int): Int {
        // Level zero returns base untouched, other bits included.
        if (level == 0) return base

        val block = max((base shr 4) and 0xf, level)
        val sky = max((base shr 20) and 0xf, level)
        // Only the two channels are rebuilt. Example: block 5 and sky 12 with level 9 give block 9
        // and sky 12.
        return (block shl 4) or (sky shl 20)
    }

    /** Poses every row not yet computed, in spans that share a batch, then reads the effects back. */
    private fun compute() {
        // Nothing happens after a failure or when every row is already posed.
        if (failed || computed >= rows) return

        // Detail is settled here rather than at add, so it is the level in force when posing. A
        // dropped bonus is posed at detail 2.
        for (row in computed until rows) {
            val wearer = rowWearers[row] ?: continue
            val level = CosmeticWearers.detail(wearer)
            input[row * inputStride + detailOffset] = (if (bonusDropped(wearer, level)) 2 else level).toFloat()
        }

        // Time is measured per span, and only non-preview spans are charged to the world.
        var began = System.nanoTime()
        var preview = false
        try {
            // Motion is synced once per compute. Physics is synced per span, because it depends on
            // whether the span is owned.
            syncMotion()

            var start = computed
            while (start < rows) {
                preview = rowWearers[start]?.preview ?: false
                val hand = rowWearers[start]?.hand ?: false
                val echo = echoRows[start]

                // A span grows while rows share the preview flag, the hand flag and the echo
                // state. With effects, preview rows also need the same wearer. Example: live,
                // live, echo, preview A, preview A, preview B pose as rows 0 to 1, 2, 3 to 4, and
                // 5.
                var end = start + 1
                while (end < rows && sameBatch(start, end, preview, hand) && echoRows[end] == echo) {
                    end++
                }

                // Preview and hand spans count as owned for the OWN physics setting.
                syncPhysics(preview || hand)
                frameRows(start, end)
                readColorways(start, end)

                // Echoes and held arms read no effects back.
                if (hasEffects && !hand && !echo) {
                    if (preview) previewGeometry(start) else effects(start)
                }

                start = end
                began = chargeWorld(began, preview)
            }

            // computed moves to rows only after every span has succeeded. On failure it stays put,
            // and failed blocks any further posing.
            computed = rows
        } catch (e: RuntimeException) {
            failed = true
            LOGGER.error("Stopped drawing a cosmetic after plusrenderer failed to pose it", e)
        } finally {
            // Charges whatever time has passed since the last charge, which covers a span that
            // threw.
            chargeWorld(began, preview)
        }
    }

    /** Charges the time since [began] to the world, unless it was spent on a preview, and returns now. */
    private fun chargeWorld(began: Long, preview: Boolean): Long {
        val now = System.nanoTime()
        // Preview time is not charged, but the returned clock still restarts the next span's
        // measurement.
        if (!preview) CosmeticWearers.charge(now - began)
        return now
    }

    /** Poses rows [first] to [end]; a span not starting at row zero goes through the scratch buffers. */
    private fun frameRows(first: Int, end: Int) {
        val count = end - first
        // A span that starts at row zero is posed straight from the main arrays.
        if (first == 0) {
            renderer.frameWearersShaped(CosmeticWearers.clock, wearerIds, count, sections, input, 1, out)
            return
        }
        // The call takes no start offset, so a later span's ids and input are copied to the front
        // of the scratch buffers, and its output is copied back at first * outputStride.
        ensureScratch(count)
        System.arraycopy(wearerIds, first, scratchIds, 0, count)
        System.arraycopy(input, first * inputStride, scratchInput, 0, count * inputStride)
        renderer.frameWearersShaped(CosmeticWearers.clock, scratchIds, count, sections, scratchInput, 1, scratchOut)
        System.arraycopy(scratchOut, 0, out, first * outputStride, count * outputStride)
    }

    /** Records the colourway each row's effects reacted with. */
    private fun readColorways(first: Int, end: Int) {
        if (colorwayAt < 0) return
        for (row in first until end) {
            // The float is truncated to an int. Only an index within colorways is recorded;
            // anything else clears the wearer's reaction.
            val colorway = out[row * outputStride + colorwayAt].toInt()
            val wearer = wearerIds[row]
            if (colorway in colorways.indices) {
                if (reactions[wearer] != colorway) reactions[wearer] = colorway
            } else if (reactions.isNotEmpty()) {
                reactions.remove(wearer)
            }
        }
    }

    /** Plays or holds this span's sound and particle events, then gathers its effect geometry. */
    private fun effects(first: Int) {
        // effectEvents returns the event count. When that needs more room than eventInts has, the
        // buffer is reallocated to fit and read again.
        var events = renderer.effectEvents(eventInts)
        if (events * 6 > eventInts.size) {
            eventInts = IntArray(events * 6)
            events = renderer.effectEvents(eventInts)
        }
        if (events * 5 > eventFloats.size) {
            eventFloats = FloatArray(events * 5)
        }
        // The floats are read after the ints, into a buffer with room for five per event.
        renderer.effectEventFloats(eventFloats)
        for (i in 0 until events) {
            val at = i * 6
            // Event rows are relative to the span, so first is added; a row past the batch is
            // skipped.
            val row = first + eventInts[at]
            if (row < rows) {
                val f = i * 5
                val kind = eventInts[at + 4]
                val effect = eventInts[at + 5]
                // Events of an unconfirmed collected row wait until confirm or claimRow plays them
                // at a confirmed root.
                if (unconfirmedRows[row]) {
                    hold(row, kind, effect, eventFloats, f)
                } else {
                    play(row, kind, effect, eventFloats, f)
                }
            }
        }
        // geometry then reads this span's quads and appends them; it runs once per span.
        geometry()
    }

    /**
     * Whether [row] can be posed in one call with the span starting at [first]. Preview rows with effects are kept
     * to one wearer per span, since each reads its geometry back on its own.
     */
    private fun sameBatch(first: Int, row: Int, preview: Boolean, hand: Boolean): Boolean {
        val wearer = rowWearers[row]
        // The preview and hand flags must both match; a null wearer counts as neither.
        if ((wearer?.preview ?: false) != preview || (wearer?.hand ?: false) != hand) return false
        if (!preview || !hasEffects) return true

        return wearer?.id == rowWearers[first]?.id
    }

    /** Reads a preview wearer's effect geometry back through their own view into their [PreviewQuads]. */
    private fun previewGeometry(row: Int) {
        val wearer = rowWearers[row] ?: return
        val target = previews[wearer.id] ?: return

        // The frame is stamped and the count emptied before any early return, so a wearer not yet
        // placed shows nothing this frame.
        target.frame = batchFrame
        target.count = 0

        if (!wearer.previewPlaced) return

        var drawn = quadsInto(wearer.previewView, target.data)
        if (drawn < 0) {
            // Asked with no buffer, plusrenderer returns the quad count needed.
            val count = renderer.effectGeometry(wearer.previewView, null)
            if (count <= 0) return

            // Sized exactly, at count * 27 floats.
            target.data = FloatArray(count * 27)
            drawn = renderer.effectGeometry(wearer.previewView, target.data)
        }
        target.count = drawn
    }

    /** Fires the preview's effects once per firing serial rather than every frame. */
    private fun firePreview(wearer: Long) {
        val serial = PreviewTryOn.firingSerial()
        // A zero serial means nothing is firing.
        if (serial == 0) return
        val last = previewFired[wearer]
        if (last == serial) return

        previewFired[wearer] = serial
        // Each effect that fires also starts its moment's clip at the current clock.
        for (name in PreviewTryOn.firing()) if (fireEffect(wearer, name)) startClip(wearer, name, CosmeticWearers.clock)
    }

    /** Pushes the overridden signals in [mask] to plusrenderer, only those that changed since the last push. */
    private fun syncOverrides(wearer: Long, mask: Int) {
        // No entry means no overrides are held.
        val last = previewOverrides[wearer] ?: 0
        if (last == mask) return
        try {
            val overridden = PreviewTryOn.OVERRIDDEN
            for (bit in overridden.indices) {
                val signal = overridden[bit]
                val on = (mask and (1 shl bit)) != 0
                // Only bits that flipped are sent: on writes 1 and off writes NaN. Example: last
                // 0b01 and mask 0b10 send NaN for bit 0 and 1 for bit 1.
                if (on != ((last and (1 shl bit)) != 0)) {
                    renderer.setSignalOverride(wearer, signal, if (on) 1f else Float.NaN)
                }
            }
        } catch (e: IllegalStateException) {
            LOGGER.debug("Could not override a preview signal", e)
            // On failure nothing is recorded, so the whole change is tried again next time.
            return
        }

        // A zero mask removes the entry, which keeps the map empty when nobody is overridden; add
        // checks that emptiness.
        if (mask == 0) previewOverrides.remove(wearer) else previewOverrides[wearer] = mask
    }

    /** Reads this span's effect geometry back and appends it to [quads]. */
    private fun geometry() {
        var shiftX = 0f
        var shiftY = 0f
        var shiftZ = 0f

        // When the world origin moved since the last batch, the view is shifted by how far it moved.
        if (viewEpoch != CosmeticOrigin.epoch) {
            // The first batch sees epoch -1 and gets no shift. Example: an origin moving from x
            // 100 to 116 gives shiftX 16.
            if (viewEpoch >= 0) {
                shiftX = (CosmeticOrigin.x - viewX).toFloat()
                shiftY = (CosmeticOrigin.y - viewY).toFloat()
                shiftZ = (CosmeticOrigin.z - viewZ).toFloat()
            }

            viewEpoch = CosmeticOrigin.epoch
            viewX = CosmeticOrigin.x
            viewY = CosmeticOrigin.y
            viewZ = CosmeticOrigin.z
        }
        // CosmeticOrigin fills view with the shift applied.
        CosmeticOrigin.view(view, shiftX, shiftY, shiftZ)

        var drawn = quadsInto(view, geometryOut)
        if (drawn < 0) {
            val count = renderer.effectGeometry(view, null)
            if (count <= 0) return

            // A quarter to spare, so a slowly growing count does not resize every batch.
            val floats = count * 27
            geometryOut = FloatArray(floats + floats / 4)
            drawn = renderer.effectGeometry(view, geometryOut)
        }
        // Nothing is appended when no quads were drawn.
        if (drawn <= 0) return

        // quads grows to the larger of the exact need and double its size. The span's quads then
        // go after those of earlier spans this frame.
        val needed = (quadCount + drawn) * 27
        if (quads.size < needed) quads = quads.copyOf(max(needed, quads.size * 2))
        System.arraycopy(geometryOut, 0, quads, quadCount * 27, drawn * 27)
        quadCount += drawn
    }

    /**
     * Turns an IllegalArgumentException from effectGeometry, for the buffer given, into -1.
     */
    private fun quadsInto(view: FloatArray, buffer: FloatArray): Int =
        try {
            renderer.effectGeometry(view, buffer)
        } catch (e: IllegalArgumentException) {
            // -1 tells the caller to size the buffer and ask again.
            -1
        }

    /** Pushes the physics setting to plusrenderer when it or the local wearer changed. */
    private fun syncPhysics(owned: Boolean) {
        // Only an asset carries physics.
        if (asset == null) return

        // ON always gives 0 and OFF always gives 2. OWN gives 0 only for owned spans and 1 for the
        // rest.
        val mode = when (PolyPlusCosmeticsConfig.cosmeticPhysics) {
            CosmeticPhysics.ON -> 0
            CosmeticPhysics.OWN -> if (owned) 0 else 1
            CosmeticPhysics.OFF -> 2
        }
        val local = CosmeticWearers.localWearer
        // The push is skipped only when both the mode and the local wearer are unchanged.
        if (mode == physicsMode && local == physicsWearer) return

        renderer.setPhysics(mode, local)
        physicsMode = mode
        physicsWearer = local
    }

    /** Pushes the configured motion strength to plusrenderer when it changed. */
    private fun syncMotion() {
        val wanted = PolyPlusCosmeticsConfig.cosmeticMotion
        // motion starts null, so the first compute always pushes.
        if (wanted == motion) return

        // FULL maps to 0, REDUCED to 1 and OFF to 2.
        val mode = when (wanted) {
            CosmeticMotion.FULL -> 0
            CosmeticMotion.REDUCED -> 1
            CosmeticMotion.OFF -> 2
        }

        renderer.setMotion(mode)
        motion = wanted
    }

    /** Unlinks a wearer's rows in this batch and drops the events held for them. */
    private fun dropRows(wearer: Long) {
        var kept = 0
        for (i in 0 until heldCount) {
            val ints = i * HELD_INTS
            val floats = i * HELD_FLOATS
            val row = heldInts[ints]
            // Held events of other wearers, or of rows past the batch, are kept and compacted to
            // the front.
            if (row >= rows || wearerIds[row] != wearer) {
                if (kept != i) {
                    System.arraycopy(heldInts, ints, heldInts, kept * HELD_INTS, HELD_INTS)
                    System.arraycopy(heldFloats, floats, heldFloats, kept * HELD_FLOATS, HELD_FLOATS)
                }
                kept++
            }
        }
        heldCount = kept
        // The rows stay in the batch and are still posed. Without a wearer they play no events,
        // and claimRow skips them.
        for (row in 0 until rows) if (wearerIds[row] == wearer) rowWearers[row] = null
    }

    /** The next free row, starting a new batch on a new frame. */
    private fun nextRow(): Int {
        val frame = CosmeticWearers.frame
        if (batchFrame != frame) {
            // A new frame discards the last frame's held events, collected state, posed count and
            // quads. Wearer references are cleared so the old batch does not keep them alive.
            heldCount = 0
            anyCollected = false
            rowWearers.fill(null, 0, rows)
            batchFrame = frame
            rows = 0
            computed = 0
            quadCount = 0
        }

        // Grows every per-row array when the next row would not fit.
        ensureRows(rows + 1)

        return rows
    }

    private fun restParts(base: Int) {
        for (part in 0 until PART_COUNT) {
            val x = REST_X[part]
            val y = REST_Y[part]
            // Pivot and position are both set at rest, with zero rotation and unit scale.
            put(base, part, x, y, 0f, x, y, 0f, 0f, 0f, 0f, 1f, 1f, 1f)
        }
    }

    private fun ensureRows(needed: Int) {
        if (wearerIds.size >= needed) return
        // Doubles the capacity, or grows to the need if that is larger, keeping existing rows;
        // input and out scale by their strides.
        val capacity = max(needed, wearerIds.size * 2)
        wearerIds = wearerIds.copyOf(capacity)
        rowWearers = rowWearers.copyOf(capacity)
        collectedRows = collectedRows.copyOf(capacity)
        unconfirmedRows = unconfirmedRows.copyOf(capacity)
        echoRows = echoRows.copyOf(capacity)
        input = input.copyOf(capacity * inputStride)
        out = out.copyOf(capacity * outputStride)
    }

    private fun ensureScratch(count: Int) {
        // Scratch contents are rewritten for every span, so new arrays are allocated without
        // copying.
        if (scratchIds.size >= count) return
        val capacity = max(count, scratchIds.size * 2)
        scratchIds = LongArray(capacity)
        scratchInput = FloatArray(capacity * inputStride)
        scratchOut = FloatArray(capacity * outputStride)
    }

    private fun restRenderer(): Renderer {
        val created = Renderer()
        // The cleaning lambda captures only the new renderer, so the scene stays collectable.
        restCleanable = CLEANER.register(this) { created.close() }
        load(created)
        animationJson?.let { created.loadAnimation(SLOT, it) }
        // A classic model without an animation is never started, and playback starts at time zero
        // otherwise.
        if (asset != null || animationJson != null) created.play(SLOT, 0f)
        rest = created
        return created
    }

    private fun load(target: Renderer) {
        // An asset loads whole. A classic model takes its geometry, slot name, anchor and sheet
        // size.
        if (asset != null) {
            target.loadAsset(SLOT, asset)
        } else {
            target.loadCosmetic(SLOT, geometry.orEmpty(), bodySlot, anchorName, imageWidth, imageHeight)
        }
        // Scale applies in both cases.
        target.setScale(SLOT, scale)
    }

    /** Reads a string array out of the metadata. */
    private fun namesOf(meta: JsonObject?, vararg path: String): List<String> =
        meta?.let { CosmeticBundles.array(it, *path) }?.map { if (it.isJsonPrimitive) it.asString else "" }
            ?: emptyList()

    /** Reads the stable ids out of the palette, in order. */
    private fun slotIdsOf(meta: JsonObject?): List<String> =
        meta?.let { CosmeticBundles.array(it, "palette", "slots") }?.map {
            (it as? JsonObject)?.get("id")?.takeIf { id -> id.isJsonPrimitive }?.asString.orEmpty()
        } ?: emptyList()

    /** Reads each moment's clip and length, when the metadata carries them. */
    private fun momentPlansOf(meta: JsonObject?): Map<String, MomentPlan>? {
        val moments = meta?.let { CosmeticBundles.array(it, "effects", "moments") } ?: return null
        return HashMap<String, MomentPlan>().also { plans ->
            for (item in moments) {
                // Entries that are not objects, or that lack a string name or numeric seconds, are
                // skipped; a later duplicate name overwrites an earlier one.
                val moment = item as? JsonObject ?: continue
                val name = moment.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                val seconds = moment.get("seconds")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: continue
                val clip = moment.get("clip")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
                // A clip index that is missing or outside clipLengths becomes NO_CLIP, so the plan
                // plays no clip for its seconds.
                plans[name] = MomentPlan(
                    clip = if (clip == null || clip !in clipLengths.indices) NO_CLIP else clip,
                    seconds = seconds,
                )
            }
        }
    }

    /** The longest clip length. Repeating clips do not count. */
    private fun clipSecondsOf(meta: JsonObject?): Float {
        val clips = meta?.let { CosmeticBundles.array(it, "clips") } ?: return 0f
        var longest = 0f
        for (clip in clips) {
            val entry = clip as? JsonObject ?: continue
            val loop = entry.get("loop")?.takeIf { it.isJsonPrimitive }?.asString
            // Example: clips of 2 and 5 seconds with the 5 marked repeat give 2; with no usable
            // clip the result is 0.
            if (loop == "repeat") continue
            val length = entry.get("length")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: continue
            longest = max(longest, length)
        }

        return longest
    }

    /** The first run's texture offset at [seconds]. */
    private fun sheetOffsetAt(seconds: Float): Float {
        // Poses a single row from input into probe, then reads the float right after the bones.
        renderer.frame(seconds, input, 0, 0, 1, probe)
        return probe[skin.boneCount * 12]
    }

    private fun feedQueries(context: PlayerRenderContext, base: Int) {
        // life_time is the age in seconds, at twenty ticks to one second.
        query(base, LIFE_TIME, context.ageInTicks / 20f)
        query(base, DELTA_TIME, 0.05f)
        val signals = context.signals
        // The 24 signal queries follow the first two.
        for (i in 0 until 24) query(base, FIRST_SIGNAL + i, signals.query(i))
    }

    private fun query(base: Int, query: Int, value: Float) {
        // queryIds turns the constant into the renderer's offset within the query section.
        input[base + queryIds[query]] = value
    }

    private fun put(
        base: Int,
        part: Int,
        restX: Float,
        restY: Float,
        restZ: Float,
        x: Float,
        y: Float,
        z: Float,
        xRot: Float,
        yRot: Float,
        zRot: Float,
        xScale: Float,
        yScale: Float,
        zScale: Float,
    ) {
        // Twelve floats per part, in the order put takes them: rest pivot, position, rotation,
        // scale.
        val i = base + partIds[part] * 12

        input[i] = restX; input[i + 1] = restY; input[i + 2] = restZ
        input[i + 3] = x; input[i + 4] = y; input[i + 5] = z
        input[i + 6] = xRot; input[i + 7] = yRot; input[i + 8] = zRot
        input[i + 9] = xScale; input[i + 10] = yScale; input[i + 11] = zScale
    }

    /** Feeds the posed model's parts into the row, each with its rest pivot. The body is set back by [backOffset]. */
    private fun feedParts(model: class_591, backOffset: Float, base: Int) {
        // ROOT is fed from method_63512, with no pivot.
        feed(base, ROOT, model.method_63512())
        feed(base, HAT, model.field_3394)
        feed(base, HEAD, model.field_3398)
        feed(base, BODY, model.field_3391, restZ = -backOffset)
        // Arm and leg pivots match REST_X and REST_Y, so a fed part and a resting part share their
        // pivots.
        feed(base, RIGHT_ARM, model.field_3401, -ARM_X, ARM_Y)
        feed(base, LEFT_ARM, model.field_27433, ARM_X, ARM_Y)
        feed(base, RIGHT_LEG, model.field_3392, -LEG_X, LEG_Y)
        feed(base, LEFT_LEG, model.field_3397, LEG_X, LEG_Y)
    }

    /**
     * The part's fields are passed in put's order: position, rotation, scale.
     */
    private fun feed(base: Int, index: Int, part: class_630, restX: Float = 0f, restY: Float = 0f, restZ: Float = 0f) =
        put(base, index, restX, restY, restZ, part.field_3657, part.field_3656, part.field_3655, part.field_3654, part.field_3675, part.field_3674, part.field_37938, part.field_37939, part.field_37940)

    /**
     * Widens boots around each leg so they sit over the pants layer. Each of a leg's four sides is pushed out to
     * clear [PANTS_CLEARANCE], or [LEG_X] on the inner side where the legs meet.
     */
    private fun fitOverPants(skin: CosmeticSkin) {
        val positions = skin.positions
        val bones = skin.bones
        val vertices = positions.size / 3
        val boneX = FloatArray(skin.boneCount)
        // Summing each bone's vertex x tells which side of the midline it lies on. A bone whose
        // sum is exactly zero goes with the left leg.
        for (i in 0 until vertices) boneX[bones[i]] += positions[i * 3]

        // Four walls per leg: -x, +x, -z, +z, right leg first.
        val walls = FloatArray(8) { Float.MAX_VALUE }
        for (i in 0 until vertices) {
            // A bone's side of the midline tells its leg.
            val leg = if (boneX[bones[i]] < 0f) 0 else 4
            // dx is measured from the leg's axis at plus or minus LEG_X, and dz from zero.
            val dx = positions[i * 3] - legAxis(leg)
            val dz = positions[i * 3 + 2]
            val xSide = if (dx < 0f) leg else leg + 1
            val zSide = if (dz < 0f) leg + 2 else leg + 3

            // Each wall is the nearest vertex at or beyond LEG_WRAP on that side, and nearer
            // vertices do not count. A side with none stays at MAX_VALUE and gets no shift below.
            if (abs(dx) >= LEG_WRAP) walls[xSide] = min(walls[xSide], abs(dx))
            if (abs(dz) >= LEG_WRAP) walls[zSide] = min(walls[zSide], abs(dz))
        }
        for (i in walls.indices) {
            // Walls 1 and 4 face the midline and aim for LEG_X; the rest aim for PANTS_CLEARANCE.
            // Example: an outer wall at 2.0 shifts 0.4 to reach 2.4, and one already past 2.4
            // shifts 0.
            val target = if (i == 1 || i == 4) LEG_X else PANTS_CLEARANCE
            walls[i] = max(0f, target - walls[i])
        }
        for (i in 0 until vertices) {
            val leg = if (boneX[bones[i]] < 0f) 0 else 4
            val axis = legAxis(leg)
            val dx = positions[i * 3] - axis
            val dz = positions[i * 3 + 2]
            // Example with shift 0.4: dx -2.0 moves to -2.4, while dx -0.75, inside LEG_WRAP,
            // scales by 1.9 / 1.5 to -0.95.
            positions[i * 3] = axis + pushOut(dx, walls[if (dx < 0f) leg else leg + 1])
            positions[i * 3 + 2] = pushOut(dz, walls[if (dz < 0f) leg + 2 else leg + 3])
        }
    }

    /** Moves a wall by [shift], scaling anything inside [LEG_WRAP] so the inside stretches with it. */
    private fun pushOut(offset: Float, shift: Float): Float {
        val distance = abs(offset)
        // At exactly LEG_WRAP both branches give LEG_WRAP plus shift, so the mesh stays
        // continuous.
        val moved = if (distance >= LEG_WRAP) distance + shift else distance * (LEG_WRAP + shift) / LEG_WRAP

        return if (offset < 0f) -moved else moved
    }

    /**
     * Side 0 is the right leg at -LEG_X; any other value is the left leg at LEG_X.
     */
    private fun legAxis(side: Int): Float = if (side == 0) -LEG_X else LEG_X

    private companion object {
        /**
         * One cleaner thread serves every scene, its sound-free renderers and rest renderers.
         */
        val CLEANER: Cleaner = Cleaner.create()
        val LOGGER: Logger = LoggerFactory.getLogger("polyplus/cosmetics")
        /**
         * Every load, animation and play call targets slot 0.
         */
        const val SLOT = 0
        const val INITIAL_ROWS = 4
        const val NO_CLIP = -1

        // Bedrock names each clip with this prefix, so a clip answers either form.
        const val BEDROCK_CLIP_PREFIX = "animation."
        const val MAX_PLAYS = 64
        /**
         * Ints per held event: row, kind and effect.
         */
        const val HELD_INTS = 3
        const val HELD_FLOATS = 5
        const val SECOND_SHEET_FRAME_SECONDS = 0.3f
        const val ARM_X = 5f
        const val ARM_Y = 2f
        const val LEG_X = 1.9f
        const val LEG_Y = 12f
        const val LEG_WRAP = 1.5f
        const val PANTS_CLEARANCE = 2.4f
        /**
         * Scratch matrices and vectors shared by every scene's emit.
         */
        val MATRIX = Matrix4f()
        val BONE = Matrix4f()
        val POSITION = Vector3f()
        val NORMAL = Vector3f()
        /**
         * The order matches the part constants below, with ROOT last.
         */
        val PARTS = arrayOf("hat", "head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg", "root")
        /**
         * Rest pivots per part, in the same order, mirrored between the right and left sides.
         */
        val REST_X = floatArrayOf(0f, 0f, 0f, -ARM_X, ARM_X, -LEG_X, LEG_X, 0f)
        val REST_Y = floatArrayOf(0f, 0f, 0f, ARM_Y, ARM_Y, LEG_Y, LEG_Y, 0f)
        const val HAT = 0
        const val HEAD = 1
        const val BODY = 2
        const val RIGHT_ARM = 3
        const val LEFT_ARM = 4
        const val RIGHT_LEG = 5
        const val LEFT_LEG = 6
        const val ROOT = 7
        const val PART_COUNT = 8
        /**
         * The order matches LIFE_TIME, DELTA_TIME and FIRST_SIGNAL.
         */
        val QUERIES = arrayOf("life_time", "delta_time") + PlayerSignals.QUERY_NAMES
        const val LIFE_TIME = 0
        const val DELTA_TIME = 1
        const val FIRST_SIGNAL = 2

        init {
            // Runs during the class's static setup, before this class builds its first Renderer. A
            // value set beforehand is kept; otherwise PolyPlus/natives under the working directory
            // is used.
            if (System.getProperty("plusrenderer.natives.dir") == null) {
                System.setProperty("plusrenderer.natives.dir", File("PolyPlus/natives").absolutePath)
            }
        }

        /** Frees the renderer and the asset without holding on to the scene. */
        fun closer(renderer: Renderer, asset: CosmeticAsset?): Runnable = Runnable {
            // Run by close, or by the cleaner once the scene is unreachable; the renderer is
            // closed before the asset.
            renderer.close()
            asset?.close()
        }
    }

    /**
     * A moment's clip, or NO_CLIP, and how long it plays.
     */
    private class MomentPlan(val clip: Int, val seconds: Float)

    /** A wearer's playing clip, when it started and when it ends. */
    private class ClipPlay(val clip: Int, val started: Double, val until: Double)

    /** One wearer's last recolour. */
    private class Paint(val colorway: Int, val colors: Map<String, Int>?)

    /** A preview wearer's own effect geometry, read back through their view and kept for the frame it was built in. */
    private inner class PreviewQuads : EffectSource {
        /**
         * The frame the data was built for. computeFor answers true only for that frame, so old
         * quads are not drawn in a later one.
         */
        var frame = -1
        var count = 0
        /**
         * Regrown to exactly the size plusrenderer asks for.
         */
        var data = FloatArray(0)

        override val effectTextures: List<class_2960> get() = this@CosmeticScene.effectTextures
        override val quads: FloatArray get() = data
        override val quadCount: Int get() = count

        override fun computeFor(frame: Int): Boolean =
            this@CosmeticScene.computeFor(frame) && this.frame == frame
    }
}
