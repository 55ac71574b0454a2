/*
 * Drives the native nameplate renderer from the game's nameplate pipeline. Bundles arrive through
 * the listener callbacks, are parsed on a background thread and are installed later on the drawing
 * side. Each tag then passes through prepare, measured and draw or peek. The first prepare or
 * flush of a frame runs compute, which drains queued work, packs every fresh slot into shared
 * input arrays, makes one Nameplates.frame call and records where each slot's section sits in the
 * shared out array. draw and peek translate those sections, so they only hold until the next
 * compute. The background threads touch nothing but the concurrent queues, the generation map and
 * the fallback counters.
 */
package org.melmevik.polyplus.client.nameplate.engine

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.events.ResourceFinishedLoading
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.plusrenderer.NameplateAsset
import org.melmevik.plusrenderer.Nameplates
import org.melmevik.polyplus.client.CosmeticMotion
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.PolyPlusSentry
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.nameplate.NameplateBundle
import org.melmevik.polyplus.client.nameplate.NameplateBundleListener
import org.melmevik.polyplus.client.nameplate.NameplateBundles
import org.melmevik.polyplus.client.nameplate.NameplateEffects
import org.melmevik.polyplus.client.nameplate.NameplateEquip
import org.melmevik.polyplus.client.nameplate.material.NameplateMaterials
import org.melmevik.polyplus.client.nameplate.material.NameplatePrograms
import org.melmevik.polyplus.client.nameplate.material.NameplateSampler
import org.melmevik.polyplus.client.nameplate.material.NameplateShaderPacks
import org.melmevik.polyplus.client.nameplate.material.NameplateShaderSet
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawList
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawSource
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawTag
import org.melmevik.polyplus.client.utils.CosmeticClock
import org.melmevik.polyplus.client.utils.PlusRendererNatives
import io.sentry.SentryLevel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Draws nameplate cosmetics with the native renderer.
 *
 * Every frame it gathers the measured nameplates into one batch, makes one call to Nameplates.frame, and
 * reads the word-packed output back into draw lists.
 */
internal object EngineNameplateDrawSource : NameplateDrawSource, NameplateBundleListener {
    private val LOGGER = LogManager.getLogger("PolyPlus/Nameplates")
    /**
     * ignoreUnknownKeys lets bundle metadata carry keys this code does not read without failing
     * the parse.
     */
    private val JSON = Json { ignoreUnknownKeys = true }

    /** A computed frame older than this is treated as ended. */
    private const val STALL_SECONDS = 0.5

    /**
     * A slot that has not been prepared for this many frames (20 * 60 = 1200) is dropped by prune.
     */
    private const val IDLE_FRAMES = 20 * 60
    /**
     * prune runs at most once every 300 frames, checked at the start of compute.
     */
    private const val PRUNE_FRAMES = 5 * 60
    /**
     * At most this many entries of an invalid bundle's issue list go into the log and Sentry
     * message.
     */
    private const val ISSUE_LIMIT = 50

    /**
     * Mask for the low 24 colour bits; AND with it drops the alpha byte.
     */
    private const val RGB = 0xffffff
    private const val SETTINGS_FLAGS = 0b1_1100
    /**
     * Word offset inside a material's uniform block where the body x and y floats sit; material()
     * adds them to the rectangle.
     */
    private const val UNIFORM_BODY = 4
    /**
     * Only the first four samplers of a shader get atlas rectangles, four words each from uniform
     * word 28.
     */
    private const val ATLAS_SLOTS = 4

    /**
     * Band layers passed to the draw list for the badge decoration and the badge art itself.
     */
    private const val BADGE_DECORATION_LAYER = 260
    private const val BADGE_ART_LAYER = 516
    /**
     * The channel value that brightenChannel maps to 255.
     */
    private const val BADGE_ART_TONE = 214
    private const val CHANNEL_MAX = 255

    private val NO_WEARER: UUID = UUID(0L, 0L)

    /**
     * MAX_FALLBACKS caps CPU effect jobs outstanding at once, as counted by fallbacksOut;
     * FALLBACKS_PER_FRAME caps how many one compute starts.
     */
    private const val MAX_FALLBACKS = 64
    private const val FALLBACKS_PER_FRAME = 8
    /**
     * A single daemon thread, so parses run one at a time in the order they were queued and never
     * keep the JVM alive.
     */
    private val parser = Executors.newSingleThreadExecutor { task -> Thread(task, "PolyPlus Nameplate Parser").apply { isDaemon = true } }
    /**
     * Runs CPU fallback jobs; their results come back through finished.
     */
    private val effects = Executors.newSingleThreadExecutor { task -> Thread(task, "PolyPlus Nameplate Effects").apply { isDaemon = true } }
    /**
     * Jobs run on the effects thread and waiting for finishFallbacks on the next compute.
     */
    private val finished = ConcurrentLinkedQueue<Nameplates.Fallback>()
    private val fallbacksOut = AtomicInteger()
    /**
     * Set by the first failed job so only that failure is logged and reported.
     */
    private val fallbackRunFailed = AtomicBoolean()
    /**
     * Per bundle key, bumped by every install and release; a parse result installs only if its
     * generation still matches, so a late parse of a replaced or released bundle is dropped.
     */
    private val generations = ConcurrentHashMap<String, Int>()
    /**
     * parsed, released and forgotten are filled by other threads and emptied by drain at the start
     * of compute.
     */
    private val parsed = ConcurrentLinkedQueue<Parsed>()
    private val released = ConcurrentLinkedQueue<NameplateBundle>()
    private val forgotten = ConcurrentLinkedQueue<Long>()
    /**
     * Set by the resource reload handler; volatile because the handler and compute may run on
     * different threads.
     */
    @Volatile private var reloaded = false

    /**
     * Keyed by identity, matching the === checks between slot.bundle and tag bundles.
     */
    private val loaded = IdentityHashMap<NameplateBundle, Loaded>()
    /**
     * Nothing here ever removes an entry; a bundle leaves the set only when its object is garbage
     * collected.
     */
    private val failed: MutableSet<NameplateBundle> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Keys already logged by report and once; cleared wholesale once it passes 4096 entries.
     */
    private val reported = HashSet<String>()
    /**
     * Game texture names already handed to the renderer; cleared on resource reload.
     */
    private val vanillaTextures = HashSet<String>()

    /**
     * slots holds ordinary tags and displaySlots holds tags with flag 1, both keyed by the long
     * wearer id.
     */
    private val slots = LongObjectMap<Slot>()
    private val displaySlots = LongObjectMap<Slot>()
    /**
     * Scratch list of ids for prune, doubled when full.
     */
    private var expired = LongArray(16)
    /**
     * Scratch arrays for applyColors, grown to the largest colour map seen.
     */
    private var colorSlots = IntArray(8)
    private var colorRgb = IntArray(8)

    /**
     * Created on first need; platesFailed stops any further attempt once creation or linking
     * failed.
     */
    private var plates: Nameplates? = null
    private var platesFailed = false
    /**
     * Starts at -1 so the first updateMotion always sends the setting.
     */
    private var motion = -1
    /**
     * frame advances through endFrame or tickFrame; computedFrame is the frame compute last ran
     * for, starting at Int.MIN_VALUE so the first call computes.
     */
    private var frame = 0
    private var computedFrame = Int.MIN_VALUE
    private var computedClock = 0.0
    private var lastPrune = 0

    /**
     * Slots sent in the current compute; index i in batch matches wearers[i], row i of tags and
     * signals, and directory entry i of out.
     */
    private val batch = ArrayList<Slot>()
    private val ranking = ArrayList<Slot>()
    /**
     * Sorts by ascending squared distance, nearest first.
     */
    private val nearest = Comparator<Slot> { a, b -> a.distanceSq.compareTo(b.distanceSq) }

    /**
     * Packed renderer inputs, 24 ints and 24 floats per slot and 2 floats per glyph; each grows to
     * double the need when too small.
     */
    private var wearers = LongArray(16)
    private var tags = IntArray(16 * 24)
    private var signals = FloatArray(16 * 24)
    private var glyphs = FloatArray(64 * 2)
    private var colors = IntArray(64)
    /**
     * Renderer output of the last compute; sectionAt values in slots point into it, so it must not
     * be replaced before draw and peek are done with a frame.
     */
    private var out = IntArray(1024)
    private var texels = IntArray(256)

    /**
     * Registers as bundle listener, replays bundles that were loaded before registration, and
     * hooks resource reloads; the handler only sets a flag so the reload work runs inside the next
     * compute.
     */
    init {
        NameplateBundles.listener = this
        for (bundle in NameplateBundles.loaded()) bundleInstalled(bundle)
        object : EventHandler<ResourceFinishedLoading>() {
            override fun handle(event: ResourceFinishedLoading): Boolean {
                reloaded = true
                return false
            }

            override fun getEventClass() = ResourceFinishedLoading::class.java
        }.register()
    }

    /**
     * Bumps the generation and queues the parse with the new value: two quick installs of one key
     * give generations 1 and 2, and install drops the parse carrying 1.
     */
    override fun bundleInstalled(bundle: NameplateBundle) {
        val generation = generations.merge(bundle.key, 1) { current, _ -> current + 1 } ?: 1
        parser.execute { parse(bundle, generation) }
    }

    /**
     * Bumping the generation also voids any parse of this key still in flight; the bundle itself
     * is removed later by drain.
     */
    override fun bundleReleased(bundle: NameplateBundle) {
        generations.merge(bundle.key, 1) { current, _ -> current + 1 }
        released += bundle
    }

    /**
     * Converted to the long wearer id now; both slot tables and the renderer forget it in drain.
     */
    override fun wearerForgotten(wearer: UUID) {
        forgotten += CosmeticWearers.wearerId(wearer)
    }

    /**
     * Returns false when the tag has no equip, the bundle failed, shader packs report state 2 or
     * the bundle is not loaded; otherwise true, even if out stays reset because no section exists
     * yet. It also creates or refreshes the slot that measured and draw look up later.
     */
    override fun prepare(tag: NameplateDrawTag, out: NameplateDrawList): Boolean {
        // Reset first so a false return leaves nothing from an earlier tag in out.
        out.reset()
        val equip = tag.equip ?: return false
        val bundle = equip.bundle
        if (bundle in failed) return false

        tickFrame()
        NameplateShaderPacks.probe(frame)
        if (NameplateShaderPacks.state() == 2) return false

        // Deferred tags never start the frame's compute; they use what an earlier tag or flush
        // computed.
        if (!tag.deferred) ensureFrame()
        val entry = loaded[bundle] ?: return false
        val slot = slot(tag, bundle, entry, equip)
        // The head is applied when this frame's section exists; a deferred tag may instead reuse
        // the last head read.
        if (slot.sectionFrame == frame) {
            apply(slot, out)
        } else if (tag.deferred && slot.headKnown) {
            // A deferred tag reuses the head read from the last computed section.
            apply(slot, out)
        }
        return true
    }

    /**
     * Copies the tag's measurements into the slot's row, glyphs, colours and signals, and stamps
     * measuredFrame so collect sends the slot. A slot still holding another bundle, because
     * prepare has not refreshed it, is left untouched.
     */
    override fun measured(tag: NameplateDrawTag) {
        val slot = slotOf(tag) ?: return
        if (slot.bundle !== tag.equip?.bundle) return

        // Row words: 4 line count, 5 name line, 6 align, 7 name x, 8 name width, 9 prefix width,
        // 10-12 line widths, 13-16 background, 17 external colour, 18 text alpha.
        val row = slot.row
        // Zeroed first so words the chosen layout does not write keep nothing from the last
        // measure.
        java.util.Arrays.fill(row, 0)
        val display = tag.hasFlag(1)
        if (display) {
            val lines = tag.lineCount.coerceIn(1, 3)
            row[4] = lines
            row[5] = tag.nameLine.coerceIn(0, lines - 1)
            row[6] = tag.align
            for (i in 0 until lines) row[10 + i] = tag.lineWidths[i]
        } else {
            row[4] = 1
            row[5] = 0
            row[6] = 2
            row[10] = tag.lineWidth
            row[13] = tag.backgroundX0
            row[14] = tag.backgroundY0
            row[15] = tag.backgroundX1
            row[16] = tag.backgroundY1
        }
        row[7] = tag.nameX
        row[8] = tag.nameWidth
        row[9] = tag.prefixWidth
        row[18] = tag.textAlpha.coerceIn(0, 255)
        // -1 means no external colour; any other value sets bit 32 through slot.external, which
        // compute ORs into the flags word.
        if (tag.externalColor != -1) {
            slot.external = 32
            row[17] = tag.externalColor and RGB
        } else {
            slot.external = 0
        }
        slot.badgeGapX = tag.badgeGapX
        slot.glyphCount = tag.glyphCount
        // Each glyph is two floats; tag.glyphCount must not exceed 64 and tag.colorCount 16, the
        // sizes of the slot arrays, or the copy throws.
        System.arraycopy(tag.glyphs, 0, slot.glyphs, 0, tag.glyphCount * 2)
        slot.colorCount = tag.colorCount
        System.arraycopy(tag.colors, 0, slot.colors, 0, tag.colorCount)
        val record = tag.signals ?: PlayerSignals.NEUTRAL
        // Word 23 holds queued event bits; they are read before copyInto overwrites it and ORed
        // back, so events measured on frames that were not computed wait for the next send. Queued
        // 2 with new events 1 gives 3.
        val queued = slot.signals[23].toInt()
        record.copyInto(slot.signals, 0)
        slot.signals[23] = (queued or record.events(1)).toFloat()
        slot.distanceSq = tag.distanceSq
        slot.deferred = tag.deferred
        slot.measuredFrame = frame
    }

    /**
     * Clears and zeroes the offsets first, so a tag without a section from this frame for the same
     * bundle draws nothing.
     */
    override fun draw(tag: NameplateDrawTag, out: NameplateDrawList) {
        out.clearDrawing()
        out.plateDx = 0
        out.plateDy = 0
        val slot = slotOf(tag) ?: return
        if (slot.sectionFrame == frame && slot.bundle === tag.equip?.bundle) {
            try {
                translate(slot, out)
            } catch (e: RuntimeException) {
                // A directory we cannot read must not draw over the player.
                out.clearDrawing()
                report("translate", "Could not read a nameplate frame", e)
            }
        }
    }

    /**
     * Unlike draw, accepts a section from the last compute if that compute is at most one frame
     * old: at frame 10, sectionFrame and computedFrame 9 pass, computedFrame 8 does not.
     */
    override fun peek(tag: NameplateDrawTag, out: NameplateDrawList): Boolean {
        out.clearDrawing()
        out.plateDx = 0
        out.plateDy = 0
        val slot = slotOf(tag) ?: return false
        if (slot.bundle !== tag.equip?.bundle) return false
        if (slot.sectionFrame != computedFrame || computedFrame < frame - 1) return false
        return try {
            translate(slot, out)
            true
        } catch (e: RuntimeException) {
            out.clearDrawing()
            report("translate", "Could not read a nameplate frame", e)
            false
        }
    }

    // The bundle's badge slot answers without the renderer. -1 means the bundle failed or is not loaded.
    override fun badgePlacement(equip: NameplateEquip): Int {
        // The variant key resolves as in slot(), so an unknown key uses variant 0; with no
        // variants, null reaches badge.
        val bundle = equip.bundle
        if (bundle in failed) return -1
        val entry = loaded[bundle] ?: return -1
        return entry.meta.info.badge(entry.meta.variants.getOrNull(entry.variant(equip.variantKey)))
    }

    /**
     * Looks up only; a tag never prepared gets null, and draw and peek then draw nothing.
     */
    private fun slotOf(tag: NameplateDrawTag): Slot? {
        val id = CosmeticWearers.wearerId(tag.wearer)
        return if (tag.hasFlag(1)) displaySlots[id] else slots[id]
    }

    private fun slotsFor(display: Boolean): LongObjectMap<Slot> = if (display) displaySlots else slots

    /**
     * Lets a frame made only of deferred tags still run its compute.
     */
    override fun flush() { tickFrame(); ensureFrame() }

    override fun endFrame() { frame++ }

    /** A computed frame that stayed open longer than STALL_SECONDS without ending is moved on. */
    private fun tickFrame() {
        // If the frame was computed more than half a second ago and never ended, frame moves on so
        // the next prepare computes again: computed at 10.0 s and still open at 10.6 s gives frame
        // + 1.
        if (computedFrame == frame && CosmeticClock.seconds() - computedClock > STALL_SECONDS) frame++
    }

    /**
     * Flag word: the tag's flags with bits 4, 8, 16, 32 and 64 (0x7c) cleared, then the settings
     * bits and the badge bit. Tag flags 0x47, settings 8 and a badge give 0x03 or 8 or 64 = 0x4B.
     */
    private fun slot(tag: NameplateDrawTag, bundle: NameplateBundle, entry: Loaded, equip: NameplateEquip): Slot {
        val id = CosmeticWearers.wearerId(tag.wearer)
        val display = tag.hasFlag(1)
        val table = slotsFor(display)
        val slot = table[id] ?: Slot(id, display).also { table[id] = it }
        val variant = entry.variant(equip.variantKey)
        val placement = entry.meta.info.badge(entry.meta.variants.getOrNull(variant))
        // A shown badge sets bit 64 unless the bundle's placement is 2.
        val reserved = tag.badgeShown && placement != 2
        val badge = if (reserved) 64 else 0
        val flags = (tag.flags and 0x7c.inv()) or settingsFlags(entry) or badge

        slot.wearer = tag.wearer
        slot.cosmeticId = equip.cosmeticId
        slot.badgeShown = tag.badgeShown
        // A change of bundle, variant or flags makes the cached head stale, so deferred reuse
        // waits for a new section; a bundle change also voids the section so draw and peek never
        // read another bundle's words.
        if (slot.bundle !== bundle || slot.variant != variant || slot.flags != flags) {
            slot.headKnown = false
            if (slot.bundle !== bundle) slot.sectionFrame = Int.MIN_VALUE
        }
        slot.bundle = bundle
        slot.variant = variant
        slot.flags = flags
        // Read by prune to find idle slots.
        slot.usedFrame = frame
        return slot
    }

    // The animation and effects settings, as per-slot flag bits.
    private fun settingsFlags(entry: Loaded): Int {
        var flags = 0
        if (!PolyPlusCosmeticsConfig.nameplateAnimatedNames) flags = flags or 4
        flags = flags or when (PolyPlusCosmeticsConfig.nameplateEffects) {
            NameplateEffects.GPU -> if (!entry.programs.gpu || !NameplateShaderPacks.gpuAllowed()) 8 else 0
            NameplateEffects.CPU -> 8
            NameplateEffects.OFF -> 16
        }
        return flags
    }

    private fun apply(slot: Slot, out: NameplateDrawList) {
        out.ownsBackground = slot.ownsBackground
        out.textMode = slot.textMode
        out.restyle = slot.restyle
    }

    /**
     * At most one compute per frame; computedFrame is set before compute so a throwing compute is
     * not retried in the same frame, and a LinkageError turns the renderer off for good.
     */
    private fun ensureFrame() {
        if (computedFrame == frame) return
        computedFrame = frame
        // Start time checked by tickFrame.
        computedClock = CosmeticClock.seconds()
        try {
            compute()
        } catch (e: RuntimeException) {
            report("frame", "Nameplates could not run a frame", e)
        } catch (e: LinkageError) {
            // The native renderer cannot be reached; nameplates stay off.
            platesFailed = true
            plates = null
            report("native", "Nameplates could not reach the native renderer", e)
        }
    }

    /**
     * Order matters: drain first so released bundles and forgotten wearers are gone before
     * collect, finished CPU effects are stored and motion is sent before frame, and new fallbacks
     * are taken only after frame produced them.
     */
    private fun compute() {
        drain()
        if (frame - lastPrune >= PRUNE_FRAMES) prune()

        val plates = nameplates() ?: return
        finishFallbacks(plates)
        updateMotion(plates)

        batch.clear()
        collect(slots)
        collect(displaySlots)
        // With nothing to send, frame is not called and out keeps the previous compute's words.
        if (batch.isEmpty()) return

        // begin comes before rank, whose detailOf asks CosmeticWearers about this frame.
        CosmeticWearers.begin()
        rank()

        val count = batch.size
        var glyphTotal = 0
        var colorTotal = 0
        for (slot in batch) {
            glyphTotal += slot.glyphCount
            colorTotal += slot.colorCount
        }
        // Growth doubles the need: 30 slots with room for 16 gives room for 60.
        if (wearers.size < count) wearers = LongArray(count * 2)
        if (tags.size < count * 24) tags = IntArray(count * 2 * 24)
        if (signals.size < count * 24) signals = FloatArray(count * 2 * 24)
        if (glyphs.size < glyphTotal * 2) glyphs = FloatArray(glyphTotal * 2 * 2)
        if (colors.size < colorTotal) colors = IntArray(colorTotal * 2)

        var glyphAt = 0
        var colorAt = 0
        for (i in 0 until count) {
            val slot = batch[i]
            // The !! holds because collect only takes slots whose bundle is in loaded, and nothing
            // in between removes entries.
            val entry = loaded[slot.bundle!!]!!
            val base = i * 24
            wearers[i] = slot.id
            applyColors(plates, slot, entry)
            System.arraycopy(slot.row, 0, tags, base, 24)
            // Words 0 to 3 replace the row's start with asset id, variant, flags and detail; 19 to
            // 22 give each slot's range in the shared glyph and colour arrays. With 5 glyphs then
            // 3, the second slot gets start 5, count 3, at glyph float 10.
            tags[base + 0] = entry.id
            tags[base + 1] = slot.variant
            tags[base + 2] = slot.flags or slot.external
            // Remember the colours sent with this section so head() can tell whether the renderer changed them.
            slot.sectionColorCount = slot.colorCount
            System.arraycopy(slot.colors, 0, slot.sectionColors, 0, slot.colorCount)
            tags[base + 3] = slot.detail
            tags[base + 19] = glyphAt
            tags[base + 20] = slot.glyphCount
            tags[base + 21] = colorAt
            tags[base + 22] = slot.colorCount
            System.arraycopy(slot.signals, 0, signals, i * 24, 24)
            System.arraycopy(slot.glyphs, 0, glyphs, glyphAt * 2, slot.glyphCount * 2)
            System.arraycopy(slot.colors, 0, colors, colorAt, slot.colorCount)
            glyphAt += slot.glyphCount
            colorAt += slot.colorCount
            // Queued events are sent once.
            slot.signals[23] = 0f
        }

        // The renderer states how many output words this batch needs; out grows to one and a half
        // times that, so 2000 needed with 1024 gives 3000.
        val needed = plates.neededWords(tags, count)
        if (out.size < needed) out = IntArray(needed + needed / 2)
        // Time spent in the native call is charged to CosmeticWearers even when frame throws.
        val began = System.nanoTime()
        try {
            plates.frame(CosmeticClock.seconds(), wearers, count, tags, signals, glyphs, colors, out)
        } finally {
            CosmeticWearers.charge(System.nanoTime() - began)
        }

        read(plates, count)
        startFallbacks(plates)
    }

    // Fallback jobs run on the effects thread; their results are stored here, on the frame thread.
    private fun finishFallbacks(plates: Nameplates) {
        while (true) {
            val job = finished.poll() ?: return
            fallbacksOut.decrementAndGet()
            try {
                plates.finishFallback(job)
            } catch (e: RuntimeException) {
                report("fallback", "Could not store a nameplate effect drawn on the CPU", e)
            } finally {
                job.close()
            }
        }
    }

    /**
     * Stops at 8 jobs per compute, at 64 outstanding or when no job is left; the counter goes up
     * before execute, and a rejected job undoes it and is closed.
     */
    private fun startFallbacks(plates: Nameplates) {
        var started = 0
        while (started < FALLBACKS_PER_FRAME && fallbacksOut.get() < MAX_FALLBACKS) {
            val job = plates.takeFallback() ?: return
            started++
            fallbacksOut.incrementAndGet()
            try {
                effects.execute { runFallback(job) }
            } catch (e: RejectedExecutionException) {
                fallbacksOut.decrementAndGet()
                job.close()
            }
        }
    }

    /**
     * Runs on the effects thread; a job is closed exactly once, here on failure or in
     * finishFallbacks after success.
     */
    private fun runFallback(job: Nameplates.Fallback) {
        try {
            job.run()
            finished += job
        } catch (e: Throwable) {
            fallbacksOut.decrementAndGet()
            job.close()
            if (fallbackRunFailed.compareAndSet(false, true)) {
                LOGGER.error("Could not draw a nameplate effect on the CPU", e)
                sentry("Could not draw a nameplate effect on the CPU: ${e.javaClass.name}: ${e.message}")
            }
        }
    }

    /**
     * A slot is fresh if measured this frame, or measured last frame and not deferred: at frame 20
     * a non-deferred slot measured at 19 is still sent, a deferred one is not.
     */
    private fun collect(from: LongObjectMap<Slot>) {
        for (i in 0 until from.capacity) {
            val slot = from.valueAt(i) ?: continue
            val bundle = slot.bundle ?: continue
            if (bundle in failed || loaded[bundle] == null) continue
            val fresh = slot.measuredFrame == frame ||
                !slot.deferred && slot.measuredFrame == frame - 1
            if (fresh) batch += slot
        }
    }

    /**
     * Skips work when the colour map is the same object and the asset id unchanged, so the
     * renderer is told only on change. The applied state is recorded before the call, so a failing
     * call is not repeated until either changes.
     */
    private fun applyColors(plates: Nameplates, slot: Slot, entry: Loaded) {
        val wanted = CosmeticColors.get(slot.wearer, slot.cosmeticId)
        if (wanted === slot.appliedColors && entry.id == slot.appliedAsset) return
        slot.appliedColors = wanted
        slot.appliedAsset = entry.id
        if (wanted.isNullOrEmpty()) {
            plates.clearCustomColors(slot.id, entry.id)
            return
        }
        val info = entry.meta.info
        if (colorSlots.size < wanted.size) {
            colorSlots = IntArray(wanted.size)
            colorRgb = IntArray(wanted.size)
        }
        var count = 0
        // Keys that are not a colour slot of this bundle are dropped: with info.slot("a") = 1 and
        // info.slot("b") = -1, only slot 1 is sent, with alpha removed.
        wanted.forEach { (key, value) ->
            val rgb = (value as Number).toInt()
            val index = info.slot(key)
            if (index >= 0) {
                colorSlots[count] = index
                colorRgb[count] = rgb and RGB
                count++
            }
        }
        // None of the keys name a colour slot of this bundle.
        if (count == 0) {
            plates.clearCustomColors(slot.id, entry.id)
            return
        }
        try {
            plates.setCustomColors(slot.id, entry.id, colorSlots.copyOf(count), colorRgb.copyOf(count))
        } catch (e: RuntimeException) {
            report("colors", "Could not apply custom nameplate colors", e)
        }
    }

    /** Slots with flag 2 draw at detail 0; the rest get their detail tier nearest first. */
    private fun rank() {
        ranking.clear()
        for (slot in batch) {
            if (slot.flags and 2 != 0) {
                slot.detail = 0
            } else {
                ranking += slot
            }
        }
        ranking.sortWith(nearest)
        for (slot in ranking) {
            slot.detail = detailOf(slot)
        }
        ranking.clear()
    }

    // A nameplate wearer has no entity id here, so UNKNOWN_ENTITY is passed.
    private fun detailOf(slot: Slot): Int = if (CosmeticWearers.trackedThisFrame(slot.id)) {
        CosmeticWearers.emoteDetail(slot.id, UNKNOWN_ENTITY, slot.distanceSq)
    } else {
        CosmeticWearers.detail(CosmeticWearers.track(slot.id, UNKNOWN_ENTITY, slot.distanceSq, false))
    }

    /**
     * Word 2 of out stamps the layout; when it changes, every cached strip and atlas region is
     * dropped as belonging to the old layout. Each slot then has a three-word directory entry from
     * word 3. A section needs at least 8 words to carry a head or events; any non-zero status
     * drops the cached head, status 4 fails the bundle and 3 and 5 warn once per key.
     */
    private fun read(plates: Nameplates, count: Int) {
        val layout = out[2]
        if (layout != stripLayout) {
            stripLayout = layout
            strips.clear()
            NameplateAtlas.clear()
        }
        var badges = false
        for (i in 0 until count) {
            val slot = batch[i]
            if (slot.badgeShown) badges = true
            // Directory entry per slot: section start, length, status.
            val dir = 3 + i * 3
            val at = out[dir]
            val len = out[dir + 1]
            val status = out[dir + 2]
            val bundle = slot.bundle ?: continue

            if (len >= 8) events(bundle, at, len)
            if (status != 0) slot.headKnown = false
            when (status) {
                0 -> if (len >= 8) {
                    slot.sectionFrame = frame
                    slot.sectionAt = at
                    head(slot, at)
                    images(plates, at)
                }
                3 -> once("bad-row:${bundle.key}") { LOGGER.warn("Nameplate {} rejected a tag row", bundle.key) }
                5 -> once("no-room:${bundle.key}") { LOGGER.warn("Nameplate {} needed more output room than it declared", bundle.key) }
                4 -> failed += bundle
                else -> {}
            }
        }
        // Badge art is prepared only when some slot shows a badge; the atlas uploads once, after
        // images() queued every new region.
        try {
            if (badges) NameplateBadgeArt.ensure()
            NameplateAtlas.upload()
        } catch (e: RuntimeException) {
            report("atlas", "Could not upload nameplate effect images", e)
        }
    }

    /** Reads the section head: background ownership, text mode and whether the text is restyled. */
    private fun head(slot: Slot, at: Int) {
        val mode = out[at + 3]
        val text = textAt(at)
        val use = out[text + 2]
        var restyle = mode != 0 ||
            out[text + 0] != 0 ||
            out[text + 3] != 0 ||
            (shadowRecolours(use) && out[text + 1] != 0)
        if (!restyle) {
            // Compare the colours the renderer returned with the ones sent for this section.
            val adjusted = text + 5 + out[text + 4] * 7
            for (c in 0 until slot.sectionColorCount) {
                if (out[adjusted + c] and RGB != slot.sectionColors[c] and RGB) {
                    restyle = true
                    break
                }
            }
        }
        slot.ownsBackground = out[at + 2] != 0
        slot.textMode = mode
        slot.restyle = restyle
        slot.headKnown = true
    }

    private fun shadowRecolours(use: Int) = use == 2 || use == 3

    /**
     * The text block follows the 8-word head, 8 words per op and out[at + 6] more words: at 100
     * with 2 ops and 30 gives 154.
     */
    private fun textAt(at: Int): Int = at + 8 + out[at + 4] * 8 + out[at + 6]

    /**
     * Event pairs of code and layer end the section: at 100, length 40 and count 2 start at 136. A
     * start inside the 8-word head ends the walk. Event 3 fails the bundle each time, but each
     * bundle, code and layer is logged once.
     */
    private fun events(bundle: NameplateBundle, at: Int, len: Int) {
        val count = out[at + 7]
        if (count <= 0) return
        val start = at + len - count * 2
        if (start < at + 8) return
        for (e in 0 until count) {
            val code = out[start + e * 2]
            val layer = out[start + e * 2 + 1]
            // Event 3 turns the bundle off until it reloads.
            if (code == 3) failed += bundle
            once("event:${System.identityHashCode(bundle)}:$code:$layer") {
                val what = when (code) {
                    1 -> "turned off layer $layer after it failed"
                    2 -> "turned off layer $layer after its MoLang went over budget"
                    3 -> "failed and is off until it reloads"
                    else -> "reported event $code on layer $layer"
                }
                LOGGER.warn("Nameplate {} {}", bundle.key, what)
                sentry("Nameplate ${bundle.key} $what")
            }
        }
    }

    // Copies the strip texels of image ops whose atlas region is not there yet.
    private fun images(plates: Nameplates, at: Int) {
        val ops = out[at + 4]
        var p = at + 8
        for (op in 0 until ops) {
            if (out[p + 5] ushr 16 and 0xff == 2) {
                val id = out[p + 6]
                if (NameplateAtlas.region(id) == null) {
                    val width = out[p + 7] and 0xffff
                    val count = plates.stripTexels(id, null)
                    if (width > 0 && count > 0 && count % width == 0) {
                        if (texels.size < count) texels = IntArray(count)
                        plates.stripTexels(id, texels)
                        NameplateAtlas.put(id, width, count / width, texels)
                    }
                }
            }
            p += 8
        }
    }

    /**
     * Walks the section: offsets, then ops of 8 words each interleaved with materials, then the
     * text block, letters, returned colours and the badge. Materials must come in ascending op
     * index, since the inner loop stops at the first larger one; the loop runs ops + 1 times so
     * materials naming the end index draw last, and any beyond run after.
     */
    private fun translate(slot: Slot, list: NameplateDrawList) {
        val at = slot.sectionAt
        list.plateDx = out[at + 0]
        list.plateDy = out[at + 1]

        val ops = out[at + 4]
        val programs = slot.bundle?.let { loaded[it]?.programs } ?: NameplatePrograms.NONE
        val head = at + 8
        var materialsLeft = if (programs.gpu) out[at + 5] else 0
        var m = head + ops * 8
        var p = head
        for (index in 0..ops) {
            // Materials draw before the image op whose index they name.
            while (materialsLeft > 0 && out[m + 2] <= index) {
                m = material(list, programs, m)
                materialsLeft--
            }
            if (index == ops) break

            val x0 = out[p]
            val y0 = out[p + 1]
            val x1 = out[p + 2]
            val y1 = out[p + 3]
            val argb = out[p + 4]
            val word = out[p + 5]
            // Low 16 bits carry the band layer, bits 16 to 23 the op type.
            val bandLayer = word and 0xffff
            val aux0 = out[p + 6]
            val aux1 = out[p + 7]
            when (word ushr 16 and 0xff) {
                0 -> list.rect(x0, y0, x1, y1, argb, bandLayer)
                // A strip takes only the alpha byte of the op colour.
                1 -> strip(list, x0, y0, x1, y1, argb ushr 24, bandLayer, aux0, aux1)
                2 -> image(list, x0, y0, x1, y1, argb, bandLayer, aux0, aux1)
            }
            p += 8
        }
        while (materialsLeft > 0) {
            m = material(list, programs, m)
            materialsLeft--
        }

        val text = textAt(at)
        list.textColor = out[text + 0]
        list.textShadow = out[text + 1]
        list.textShadowUse = out[text + 2]
        list.textOutline = out[text + 3]
        val letters = out[text + 4]
        val letterAt = text + 5
        list.letters(out, letterAt, letters)
        // Returned colours follow the 7-word letters, one per colour sent, and the badge block
        // follows them.
        val colorsAt = letterAt + letters * 7
        list.adjust(slot.sectionColors, out, colorsAt, slot.sectionColorCount)

        if (slot.badgeShown) badge(slot, list, colorsAt + slot.sectionColorCount)
    }

    /** Draws the badge art, with its optional decoration underneath, where the renderer placed it. */
    private fun badge(slot: Slot, list: NameplateDrawList, at: Int) {
        val opacity = out[at + 2]
        if (opacity <= 0) return
        var x = out[at + 0]
        val y = out[at + 1]
        // Move the badge by the gap measured next to the name.
        if (!slot.display && slot.badgeGapX != Int.MIN_VALUE && slot.flags and 0x40 != 0) {
            x += slot.badgeGapX - (slot.row[7] - 11)
        }
        val tint = out[at + 3]
        val decoration = out[at + 4]
        val alpha = opacity.coerceAtMost(CHANNEL_MAX) shl 24

        val art = NameplateBadgeArt.art() ?: return
        when (decoration ushr 24) {
            1 -> image(list, x + 1, y + 1, 8, alpha or brighten(decoration and RGB), BADGE_DECORATION_LAYER, art)
            2 -> NameplateBadgeArt.outline()?.let { image(list, x - 1, y - 1, 10, alpha or (decoration and RGB), BADGE_DECORATION_LAYER, it) }
        }
        // A tint of 0 draws the art untinted white.
        val rgb = if (tint == 0) RGB else brighten(tint and RGB)
        image(list, x, y, 8, alpha or rgb, BADGE_ART_LAYER, art)
    }

    /**
     * The region holds atlas x, y, width and height; the art is drawn as a square of the given
     * size.
     */
    private fun image(list: NameplateDrawList, x: Int, y: Int, size: Int, argb: Int, bandLayer: Int, region: IntArray) {
        list.image(x, y, x + size, y + size, NameplateDrawList.guard(argb), bandLayer,
            region[0], region[1], region[0] + region[2], region[1] + region[3], 2)
    }

    /**
     * Scales each channel on its own: brightenChannel maps 214 to 255 and 100 to (25500 + 107) /
     * 214 = 119, rounding to nearest and capping at 255.
     */
    private fun brighten(rgb: Int): Int = (brightenChannel(rgb shr 16) shl 16) or (brightenChannel(rgb shr 8) shl 8) or brightenChannel(rgb)

    /** Scales a channel so that the art's tone BADGE_ART_TONE reaches full brightness. */
    private fun brightenChannel(value: Int): Int = minOf(CHANNEL_MAX, ((value and 0xff) * CHANNEL_MAX + BADGE_ART_TONE / 2) / BADGE_ART_TONE)

    /**
     * Material words: 0 program index, 2 the op index it precedes, 3 to 6 and 1 passed on to the
     * list, 7 clip count, 8 uniform word count, then four words per clip and the uniforms. The
     * next offset is returned even when the material is skipped, so the walk stays aligned.
     * Uniform words 0 to 3 are float bits offset by the body: rectangle 0,0,10,10 with body 5,2
     * gives 5,2,15,12.
     */
    private fun material(list: NameplateDrawList, programs: NameplatePrograms, at: Int): Int {
        val clipCount = out[at + 7]
        val words = out[at + 8]
        val clipsAt = at + 9
        val uniformsAt = clipsAt + clipCount * 4
        val next = uniformsAt + words
        val index = out[at]
        val shader = programs.shader(index) ?: return next
        if (programs.program(index) == null || words < shader.uniformWords) return next

        // Atlas samplers get their atlas rectangles written into the uniforms.
        if (shader.atlasSamplers) fillAtlas(shader.samplers, uniformsAt)
        // The material rectangle is offset by the body position in the uniforms.
        val bodyX = Float.fromBits(out[uniformsAt + UNIFORM_BODY])
        val bodyY = Float.fromBits(out[uniformsAt + UNIFORM_BODY + 1])
        list.material(programs, index, out[at + 3], out[at + 4], out[at + 5], out[at + 6],
            Float.fromBits(out[uniformsAt]) + bodyX,
            Float.fromBits(out[uniformsAt + 1]) + bodyY,
            Float.fromBits(out[uniformsAt + 2]) + bodyX,
            Float.fromBits(out[uniformsAt + 3]) + bodyY,
            out[at + 1], out, clipsAt, clipCount, uniformsAt, words)
        return next
    }

    /**
     * Reused scratch for one atlas rectangle.
     */
    private val atlasRect = FloatArray(4)

    /**
     * Writes the rectangle of each atlas sampler (kind 2) into out before list.material reads the
     * uniforms; nothing is written without a backend or a rectangle from it.
     */
    private fun fillAtlas(samplers: Array<NameplateSampler>, uniformsAt: Int) {
        val backend = NameplateMaterials.backend ?: return
        for (k in 0 until minOf(samplers.size, ATLAS_SLOTS)) {
            val sampler = samplers[k]
            if (sampler.kind != 2 || !backend.atlasRect(sampler.texture, atlasRect)) continue
            val word = uniformsAt + 28 + k * 4
            for (c in 0 until 4) out[word + c] = atlasRect[c].toRawBits()
        }
    }

    /**
     * Layout stamp of the cached strips; read compares it with out word 2.
     */
    private var stripLayout = Int.MIN_VALUE
    private val strips = LongObjectMap<IntArray>()

    /** The low 16 bits of `aux` are a signed phase; bit 16 runs the strip vertically and bit 17 mirrors it. */
    private fun strip(list: NameplateDrawList, x0: Int, y0: Int, x1: Int, y1: Int, alpha: Int, bandLayer: Int, id: Int, aux: Int) {
        val tones = strips[id.toLong()] ?: fetchStrip(id) ?: return
        val n = tones.size
        if (n == 0) return
        val phase = aux shl 16 shr 16
        if (aux and 0x10000 != 0) {
            // One rect per run of equal colours.
            var start = y0
            var color = 0
            for (y in y0..y1) {
                val next = if (y < y1) fade(tones[Math.floorMod(y - y0 + phase, n)], alpha) else 0
                if (y == y0) {
                    color = next
                } else if (y == y1 || next != color) {
                    list.rect(x0, start, x1, y, color, bandLayer)
                    start = y
                    color = next
                }
            }
        } else {
            val mirror = aux and 0x20000 != 0
            val width = x1 - x0
            var start = x0
            var color = 0
            for (x in x0..x1) {
                val i = x - x0
                val along = if (mirror) width - 1 - i else i
                val next = if (x < x1) fade(tones[Math.floorMod(along + phase, n)], alpha) else 0
                if (x == x0) {
                    color = next
                } else if (x == x1 || next != color) {
                    list.rect(start, y0, x, y1, color, bandLayer)
                    start = x
                    color = next
                }
            }
        }
    }

    /**
     * Returns null when there is no renderer or the strip is empty; a fetched strip stays cached
     * until the layout changes.
     */
    private fun fetchStrip(id: Int): IntArray? {
        val plates = plates ?: return null
        val count = plates.stripTexels(id, null)
        if (count <= 0) return null
        val tones = IntArray(count)
        plates.stripTexels(id, tones)
        strips[id.toLong()] = tones
        return tones
    }

    /**
     * Width and height are clamped to the region; a mirrored image runs u from the right edge
     * leftwards, bit 18 makes it additive, and the op colour keeps its alpha with RGB forced to
     * white.
     */
    private fun image(list: NameplateDrawList, x0: Int, y0: Int, x1: Int, y1: Int, argb: Int, bandLayer: Int, id: Int, aux: Int) {
        val region = NameplateAtlas.region(id) ?: return
        // A clipped image shows the corner it was built for, not a scaled copy of the whole of it.
        val width = minOf(x1 - x0, region[2])
        val height = minOf(y1 - y0, region[3])
        val left = region[0]
        val top = region[1]
        val mirror = aux and 0x20000 != 0
        val u0 = if (mirror) left + region[2] else left
        val u1 = if (mirror) left + region[2] - width else left + width
        val additive = aux and 0x40000 != 0
        list.image(x0, y0, x0 + width, y0 + height, argb or RGB, bandLayer, u0, top, u1, top + height, additive)
    }

    /**
     * Scales the alpha byte with rounding: alpha 200 at 128 gives (25600 + 127) / 255 = 100, while
     * 255 or more returns the colour as is.
     */
    private fun fade(argb: Int, alpha: Int): Int {
        if (alpha >= CHANNEL_MAX) return argb
        val a = ((argb ushr 24) * alpha + CHANNEL_MAX / 2) / CHANNEL_MAX
        return (a shl 24) or (argb and RGB)
    }

    /**
     * The setting goes to the renderer only when it changed.
     */
    private fun updateMotion(plates: Nameplates) {
        val wanted = when (PolyPlusCosmeticsConfig.cosmeticMotion) {
            CosmeticMotion.FULL -> 0
            CosmeticMotion.REDUCED -> 1
            CosmeticMotion.OFF -> 2
        }
        if (wanted != motion) {
            plates.setMotion(wanted)
            motion = wanted
        }
    }

    /**
     * Creation is tried once; missing natives or a creation failure leave nameplates off from then
     * on.
     */
    private fun nameplates(): Nameplates? {
        plates?.let { return it }
        if (platesFailed) return null
        if (!PlusRendererNatives.available) {
            platesFailed = true
            return null
        }
        return try {
            Nameplates().also { plates = it }
        } catch (e: Throwable) {
            platesFailed = true
            LOGGER.error("Nameplates are off: the native renderer did not load", e)
            null
        }
    }

    /**
     * Runs after a resource reload: clears the cached game textures, badge art and atlas, and rebuilds the
     * GPU programs of every loaded bundle.
     */
    private fun reloadResources() {
        // Programs are released before NameplateMaterials reloads and then rebuilt; game textures
        // are handed over again because the name set was cleared, but only once a renderer exists.
        vanillaTextures.clear()
        NameplateBadgeArt.reload()
        NameplateAtlas.clear()
        for (entry in loaded.values) NameplateMaterials.release(entry.programs)
        NameplateMaterials.reload()
        val plates = plates
        for ((bundle, entry) in loaded) {
            plates?.let { registerTextures(it, entry.meta.textures) }
            entry.programs = programs(bundle, entry.asset, entry.meta)
        }
    }

    // Hands each game texture to the renderer once.
    private fun registerTextures(plates: Nameplates, names: List<String>) {
        for (name in names) {
            if (!vanillaTextures.add(name)) continue
            val image = NameplateVanillaTextures.load(name)
            if (image == null) {
                LOGGER.warn("Nameplate effects asked for the game texture {}, which could not be read", name)
                continue
            }
            try {
                plates.setVanillaTexture(name, image.width, image.height, image.rgba)
            } catch (e: RuntimeException) {
                LOGGER.warn("Could not hand the game texture {} to nameplate effects", name, e)
            }
        }
    }

    /** Applies work queued by other threads: reloads, released bundles, parsed bundles and forgotten wearers. */
    private fun drain() {
        if (reloaded) {
            reloaded = false
            reloadResources()
        }
        while (true) {
            val bundle = released.poll() ?: break
            val entry = loaded.remove(bundle) ?: continue
            // The programs are released and the asset closed even when removeAsset throws; slots
            // of that bundle then lose their sections so no removed asset's words are read.
            try {
                plates?.removeAsset(entry.id)
            } finally {
                NameplateMaterials.release(entry.programs)
                entry.asset.close()
            }
            invalidate(slots, bundle)
            invalidate(displaySlots, bundle)
        }
        while (true) {
            val next = parsed.poll() ?: break
            install(next)
        }
        while (true) {
            // A forgotten wearer leaves both tables and the renderer at once.
            val wearer = forgotten.poll() ?: break
            slots.remove(wearer)
            displaySlots.remove(wearer)
            plates?.forgetWearer(wearer)
        }
    }

    /**
     * A parse installs only if its generation is unchanged and the registry still holds this very
     * object; otherwise its asset is closed. An existing entry for the bundle is removed and
     * released first, and an asset id of 0 or less, including a throwing addAsset, fails the
     * bundle.
     */
    private fun install(next: Parsed) {
        val bundle = next.bundle
        val asset = next.asset
        val current = generations[bundle.key] == next.generation && NameplateBundles.bundle(bundle.key) === bundle
        if (!current) {
            asset?.close()
            return
        }
        if (asset == null || next.meta == null) {
            failed += bundle
            return
        }
        val plates = nameplates() ?: run { asset.close(); return }
        loaded.remove(bundle)?.let {
            plates.removeAsset(it.id)
            NameplateMaterials.release(it.programs)
            it.asset.close()
        }
        val id = try {
            plates.addAsset(asset)
        } catch (e: RuntimeException) {
            LOGGER.error("Nameplate {} could not be added", bundle.key, e)
            0
        }
        if (id <= 0) {
            asset.close()
            failed += bundle
            return
        }
        registerTextures(plates, next.meta.textures)
        loaded[bundle] = Loaded(asset, id, next.meta, programs(bundle, asset, next.meta))
    }

    private fun programs(bundle: NameplateBundle, asset: NameplateAsset, meta: Meta): NameplatePrograms = try {
        NameplateMaterials.install(bundle.key, asset, meta.shaders)
    } catch (e: RuntimeException) {
        // A bundle that cannot be built loses its effects, not the rest of the cosmetic.
        report("programs", "Could not prepare nameplate effects for the GPU", e)
        NameplatePrograms.NONE
    }

    /** Drops slots unused for IDLE_FRAMES frames. */
    private fun prune() {
        lastPrune = frame
        prune(slots, displaySlots)
        prune(displaySlots, slots)
    }

    private fun prune(from: LongObjectMap<Slot>, other: LongObjectMap<Slot>) {
        var count = 0
        for (i in 0 until from.capacity) {
            val slot = from.valueAt(i) ?: continue
            if (frame - slot.usedFrame < IDLE_FRAMES) continue
            // Ids are gathered first and removed afterwards, so the table does not change during
            // its index walk.
            if (count == expired.size) expired = expired.copyOf(count * 2)
            expired[count++] = slot.id
        }
        for (i in 0 until count) {
            val id = expired[i]
            from.remove(id)
            // The renderer forgets the wearer only once neither table holds it.
            if (other[id] == null) plates?.forgetWearer(id)
        }
    }

    /**
     * Marks each slot of the bundle as having no section, so draw and peek skip it.
     */
    private fun invalidate(from: LongObjectMap<Slot>, bundle: NameplateBundle) {
        for (i in 0 until from.capacity) {
            from.valueAt(i)?.let { if (it.bundle === bundle) it.sectionFrame = Int.MIN_VALUE }
        }
    }

    /**
     * Runs on the parser thread and always queues a Parsed, so install can mark a bundle failed
     * when asset or meta is null. The asset id is the first 8 bytes of the SHA-256 of the bundle
     * bytes, read as a long. Status 0 or 1 accepts the asset, 2 means unsupported features,
     * anything else is invalid; if reading meta throws, the already parsed asset is closed here.
     */
    private fun parse(bundle: NameplateBundle, generation: Int) {
        var asset: NameplateAsset? = null
        var meta: Meta? = null
        if (!PlusRendererNatives.available) {
            parsed += Parsed(bundle, generation, null, null)
            return
        }
        try {
            val bytes = bundle.readBytes()
            val id = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(bytes), 0, 8).long
            val parsedAsset = NameplateAsset.parse(bytes, 0, id)
            when (parsedAsset.status()) {
                0, 1 -> {
                    asset = parsedAsset
                    meta = meta(parsedAsset, bytes)
                }
                2 -> {
                    LOGGER.info("Nameplate {} needs features this version of PolyPlus does not have", bundle.key)
                    parsedAsset.close()
                }
                else -> {
                    val issues = issues(parsedAsset)
                    parsedAsset.close()
                    LOGGER.warn("Nameplate {} is invalid: {}", bundle.key, issues)
                    sentry("Nameplate ${bundle.key} is invalid: $issues")
                }
            }
        } catch (e: Throwable) {
            asset?.close()
            asset = null
            LOGGER.error("Nameplate {} could not be read", bundle.key, e)
        }
        parsed += Parsed(bundle, generation, asset, meta)
    }

    /**
     * A variant entry without a key becomes an empty string, keeping indices aligned. A failed
     * shader build leaves shaders null and effects on the CPU, and unreadable bundle info falls
     * back to EMPTY; game texture names come from the shader set or else from the raw shader JSON.
     */
    private fun meta(asset: NameplateAsset, bytes: ByteArray): Meta {
        val root = JSON.parseToJsonElement(asset.metaJson()) as JsonObject
        val variants = (root["variants"] as? JsonArray ?: JsonArray(emptyList()))
            .map { (it as? JsonObject)?.get("key")?.jsonPrimitive?.contentOrNull ?: "" }
            .toTypedArray()
        // Without GPU shaders the effects draw on the CPU.
        val shaders = try {
            NameplateMaterials.shaders(asset)
        } catch (e: RuntimeException) {
            LOGGER.warn("Nameplate effects could not be generated for the GPU; they draw on the CPU", e)
            null
        }
        val info = try {
            NameplateBundleInfo.read(bytes, JSON)
        } catch (e: Exception) {
            LOGGER.warn("Could not read the badge and colour slots of a nameplate", e)
            NameplateBundleInfo.EMPTY
        }
        val textures = shaders?.gameTextures() ?: textures(asset)
        return Meta(variants, textures, shaders, info)
    }

    /**
     * Collects, in first-seen order and without duplicates, the names of samplers whose texture
     * kind is vanilla or atlas; any read or shape failure gives an empty list.
     */
    private fun textures(asset: NameplateAsset): List<String> {
        val json = try {
            JSON.parseToJsonElement(asset.shadersJson(0))
        } catch (e: RuntimeException) {
            return emptyList()
        }
        val names = LinkedHashSet<String>()
        val root = json as? JsonObject ?: return emptyList()
        val shaders = root["shaders"] as? JsonArray ?: return emptyList()
        for (shader in shaders) {
            val samplers = (shader as? JsonObject)?.get("samplers") as? JsonArray ?: continue
            for (sampler in samplers) {
                val texture = (sampler as? JsonObject)?.get("texture") as? JsonObject ?: continue
                val kind = texture["kind"]?.jsonPrimitive?.contentOrNull
                if (kind != "vanilla" && kind != "atlas") continue
                texture["name"]?.jsonPrimitive?.contentOrNull?.let(names::add)
            }
        }
        return names.toList()
    }

    /**
     * The issue list may be the root array or an issues field; the first 50 are kept, other shapes
     * are returned as raw JSON, and a parse failure gives "unknown".
     */
    private fun issues(asset: NameplateAsset): String = try {
        val root = JSON.parseToJsonElement(asset.issuesJson())
        val list = when (root) {
            is JsonArray -> root
            is JsonObject -> root["issues"] as? JsonArray
            else -> null
        }
        list?.let { JsonArray(it.take(ISSUE_LIMIT)).toString() } ?: root.toString()
    } catch (e: RuntimeException) {
        "unknown"
    }

    /**
     * Logs and reports each key once, sharing the reported set with once.
     */
    private fun report(key: String, message: String, e: Throwable) {
        if (reported.size > 4096) reported.clear()
        if (reported.add("error:$key")) {
            LOGGER.error(message, e)
            sentry("$message: ${e.javaClass.name}: ${e.message}")
        }
    }

    private inline fun once(key: String, action: () -> Unit) {
        if (reported.size > 4096) reported.clear()
        if (reported.add(key)) action()
    }

    /**
     * A failure to report is only logged at debug level.
     */
    private fun sentry(message: String) {
        try {
            PolyPlusSentry.activeHub()?.captureMessage(message, SentryLevel.WARNING)
        } catch (e: RuntimeException) {
            LOGGER.debug("Could not report to Sentry", e)
        }
    }

    private class Loaded(
        val asset: NameplateAsset,
        val id: Int,
        val meta: Meta,
        var programs: NameplatePrograms,
    ) {
        /**
         * A null or unknown variant key maps to variant 0.
         */
        fun variant(key: String?): Int {
            if (key == null) return 0
            val at = meta.variants.indexOf(key)
            return if (at < 0) 0 else at
        }
    }

    private class Meta(
        val variants: Array<String>,
        // The game textures the bundle's shaders sample.
        val textures: List<String>,
        val shaders: NameplateShaderSet?,
        val info: NameplateBundleInfo,
    )

    /**
     * A null asset or meta marks a parse that failed or was not accepted.
     */
    private class Parsed(
        val bundle: NameplateBundle,
        val generation: Int,
        val asset: NameplateAsset?,
        val meta: Meta?,
    )

    /**
     * One per wearer per table. row mirrors the 24 tag words, signals the 24 signal floats with
     * word 23 holding queued events, and sectionAt points into out for the section computed at
     * sectionFrame.
     */
    private class Slot(val id: Long, val display: Boolean) {
        var wearer: UUID = NO_WEARER
        var cosmeticId = 0
        var bundle: NameplateBundle? = null
        var variant = 0
        var flags = 0
        var external = 0
        var deferred = false
        var distanceSq = 0.0
        var detail = 0
        var badgeShown = false
        var badgeGapX = Int.MIN_VALUE
        val row = IntArray(24)
        val glyphs = FloatArray(64 * 2)
        var glyphCount = 0
        val colors = IntArray(16)
        var colorCount = 0
        val sectionColors = IntArray(16)
        var sectionColorCount = 0
        val signals = FloatArray(24)
        var measuredFrame = Int.MIN_VALUE
        var usedFrame = 0
        var sectionFrame = Int.MIN_VALUE
        var sectionAt = 0
        var headKnown = false
        var ownsBackground = false
        var textMode = 0
        var restyle = false
        var appliedColors: Map<String, Int>? = null
        var appliedAsset = 0
    }

    private const val UNKNOWN_ENTITY = -1
}
