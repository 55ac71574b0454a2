/*
 * Turns nameplate draw lists into collector submits and then into vertices. A frame calls begin,
 * then any number of submit calls, then flush, then endFrame. submit walks a list's runs and
 * materials at consecutive orders. Rect runs sent to the frame's own collector at ORDER are
 * gathered into one pooled Batch, which flush hands over as a single geometry submit. Every other
 * rect or image run is submitted at once as its own pooled entry, and emit and emitImages write
 * the stored words as quads. endFrame rewinds every pool, so an entry filled in one frame is
 * reused in the next.
 */
package org.melmevik.polyplus.client.nameplate.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.font.TextRenderable
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.melmevik.polyplus.client.cosmetics.render.PooledGeometry
import org.melmevik.polyplus.client.nameplate.engine.NameplateAtlas
import org.melmevik.polyplus.client.nameplate.material.NameplateMaterialBackend

/**
 * Draws nameplate draw lists: rect runs as cached font background quads, image runs against the
 * nameplate atlas, and materials through [NameplateMaterialBackend].
 *
 * Rect runs submitted at [ORDER] to the frame's collector are batched into one geometry submit per frame.
 */
internal object NameTagCanvas {
    /** The collector order whose rect runs are batched for the frame. */
    const val ORDER = -1

    /** Order handed to the material backend along with each material's own order. */
    private const val DEPTH_ORDER = -1_000_000

    /** Depth step per layer index, and the base depth of each layer kind. */
    private const val LAYER_STEP = 0.0001f
    /**
     * Sorted by value the kinds run BEHIND, BACKGROUND, OVER_BACKGROUND, BADGE, OVER_TEXT. The
     * smallest gap between neighbours is 0.005, which is more than the largest layer offset of 31
     * × 0.0001 = 0.0031, so raising the layer never carries one kind past the next.
     */
    private const val BEHIND = -0.02f
    private const val BACKGROUND = -0.01f
    private const val OVER_BACKGROUND = -0.005f
    private const val OVER_TEXT = 0.04f
    private const val BADGE = 0.03f

    /**
     * Pool of rect entries; used counts those handed out this frame, and endFrame rewinds it to
     * zero so the same objects are refilled instead of reallocated.
     */
    private val entries = ArrayList<NameTagCanvasEntry>()
    private var used = 0

    /**
     * Same pooling scheme for image entries, rewound by endFrame.
     */
    private val imageEntries = ArrayList<NameTagImageEntry>()
    private var imagesUsed = 0
    /**
     * Scratch pose shared by every submit; its matrix is overwritten right before each
     * submitCustomGeometry call.
     */
    private val pose = PoseStack()
    /**
     * Set by begin and cleared by flush and endFrame; rect runs join the frame batch only when
     * submitted to this very collector.
     */
    private var frameCollector: SubmitNodeCollector? = null

    /** Depth the cached background renderables sit at; [quad] shifts each rect by the difference. */
    private const val EFFECT_DEPTH = BACKGROUND
    /**
     * Must stay 2^9, because effect takes the slot from the top 9 bits of the hash.
     */
    private const val EFFECT_SLOTS = 512
    /**
     * Per slot: the raw bits of x0, y0, x1, y1, then the color.
     */
    private const val EFFECT_KEY_WORDS = 5

    /**
     * Pool of batches; batch is the one collecting this frame's ORDER rects, created lazily on the
     * first such run.
     */
    private val batches = ArrayList<Batch>()
    private var batchesUsed = 0
    private var batch: Batch? = null
    /**
     * Scratch matrix reused for every quad so emitting allocates nothing.
     */
    private val emitMatrix = Matrix4f()
    /**
     * Render type resolved once per frame; begin and endFrame clear it so the font is probed
     * again.
     */
    private var frameType: RenderType? = null

    private val effectKeys = IntArray(EFFECT_SLOTS * EFFECT_KEY_WORDS)
    private val effects = arrayOfNulls<TextRenderable>(EFFECT_SLOTS)
    private var effectProbe: TextRenderable? = null

    @JvmStatic
    fun begin(collector: SubmitNodeCollector) {
        // Clearing batch and frameType here means rects from an earlier frame are never flushed
        // into this one.
        frameCollector = collector
        batch = null
        frameType = null
    }

    @JvmStatic
    fun flush() {
        // Pending tags go out before the batched rects.
        NameTags.flushTags()
        val collector = frameCollector
        frameCollector = null
        val pending = batch
        batch = null
        // Nothing is submitted if begin was not called or no rect run reached the batch.
        if (collector != null && pending != null && pending.size > 0) {
            // Identity suffices because Batch.render applies each entry's own matrix, which
            // already includes the tag's transform and x, y offset.
            pose.setIdentity()
            collector.order(ORDER).submitCustomGeometry(pose, renderType(), pending)
        }
    }

    @JvmStatic
    fun endFrame() {
        NameTags.endFrame()
        NameplateMaterialBackend.endFrame()
        NameplateDrawSources.getCurrent().endFrame()
        frameCollector = null
        // Rewinding the counters makes every pooled entry available again; entries handed to
        // collectors must not be needed after this point.
        used = 0
        imagesUsed = 0
        var i = 0
        while (i < batchesUsed) {
            batches[i].clear()
            i++
        }
        batchesUsed = 0
        batch = null
        frameType = null
    }

    /**
     * True from begin until flush or endFrame clears the frame collector.
     */
    internal fun inFrame(collector: SubmitNodeCollector): Boolean =
        frameCollector != null

    /**
     * How many orders one draw list spans: one per run and material, and at least one.
     */
    internal fun orderSpan(list: NameplateDrawList): Int =
        maxOf(1, list.runCount + list.materialCount)

    /**
     * Submits a draw list's runs and materials at consecutive orders, the last of them at [end].
     */
    internal fun submit(
        collector: SubmitNodeCollector,
        matrix: Matrix4fc,
        x: Float,
        y: Float,
        lightCoords: Int,
        alpha: Float,
        list: NameplateDrawList,
        /** Order of the list's last element. */
        end: Int = ORDER,
    ) {
        // A fully faded list submits nothing, so fade never receives a zero or negative alpha.
        if (alpha <= 0f) return
        // Example: 3 runs and 1 material whose word 12 is 1, with end = -1, give a span of 4. Run
        // 0 goes at -4, the material at -3, run 1 at -2 and run 2 at -1.
        var order = end - orderSpan(list) + 1
        var run = 0
        for (material in 0 until list.materialCount) {
            // Word 12 is the run index this material draws after.
            val impression = list.materialWord(material, 12)
            // Runs with an index below the material's word 12 go before it; a material with word
            // 12 of 0 is submitted ahead of every run.
            while (run < impression) {
                submitRun(collector, matrix, x, y, lightCoords, alpha, list, run++, order++)
            }
            submitMaterial(collector, matrix, x, y, lightCoords, alpha, list, material, order++)
        }
        // Runs left over after the last material follow at the remaining orders.
        while (run < list.runCount) {
            submitRun(collector, matrix, x, y, lightCoords, alpha, list, run++, order++)
        }
    }

    /**
     * Submits one run: kind 0 as rects, kind 2 as additive images, any other kind as plain images.
     */
    private fun submitRun(
        collector: SubmitNodeCollector, matrix: Matrix4fc, x: Float, y: Float, lightCoords: Int, alpha: Float,
        list: NameplateDrawList, run: Int, order: Int,
    ) {
        val from = list.runFrom(run)
        val to = list.runTo(run)
        when (list.runKind(run)) {
            0 -> submitRects(collector, matrix, x, y, lightCoords, alpha, list, from, to, order)
            2 -> submitImages(collector, matrix, x, y, lightCoords, alpha, list, from, to, true, order)
            else -> submitImages(collector, matrix, x, y, lightCoords, alpha, list, from, to, false, order)
        }
    }

    private fun submitRects(
        collector: SubmitNodeCollector, matrix: Matrix4fc, x: Float, y: Float, lightCoords: Int, alpha: Float,
        list: NameplateDrawList, opFrom: Int, opTo: Int, order: Int,
    ) {
        // An empty op range uses no entry, but the order submit reserved for this run is still
        // consumed and simply stays unused.
        if (opTo <= opFrom) return
        val entry = entry()
        // The tag offset is folded into the entry's matrix, so the stored ops remain in list-local
        // coordinates.
        entry.matrix.set(matrix).translate(x, y, 0f)
        entry.copyOps(list, opFrom, opTo)
        entry.lightCoords = lightCoords
        entry.alpha = alpha
        // Identity comparison: only the exact collector passed to begin, and only order ORDER, are
        // batched. Any other pair gets its own submit at once.
        if (collector === frameCollector && order == ORDER) {
            var pending = batch
            if (pending == null) {
                pending = nextBatch()
                batch = pending
            }
            pending.add(entry)
        } else {
            val type = renderType()
            pose.last().pose().set(entry.matrix)
            collector.order(order).submitCustomGeometry(pose, type, entry)
        }
    }

    private fun submitImages(
        collector: SubmitNodeCollector, matrix: Matrix4fc, x: Float, y: Float, lightCoords: Int, alpha: Float,
        list: NameplateDrawList, from: Int, to: Int, additive: Boolean, order: Int,
    ) {
        if (to <= from) return
        // Grows the image pool only when every existing entry is in use this frame.
        if (imagesUsed == imageEntries.size) imageEntries.add(NameTagImageEntry())
        val entry = imageEntries[imagesUsed++]
        entry.copyImages(list, from, to)
        entry.matrix.set(matrix).translate(x, y, 0f)
        entry.lightCoords = lightCoords
        entry.alpha = alpha
        // Kind 2 runs use the backend's additive type; all others use the text render type bound
        // to the nameplate atlas.
        val type = if (additive) additiveImageRenderType() else imageRenderType()
        pose.last().pose().set(entry.matrix)
        collector.order(order).submitCustomGeometry(pose, type, entry)
    }

    private fun submitMaterial(
        collector: SubmitNodeCollector,
        matrix: Matrix4fc,
        x: Float,
        y: Float,
        lightCoords: Int,
        alpha: Float,
        list: NameplateDrawList,
        index: Int,
        /** The material's own collector order. */
        order: Int,
    ) {
        // Materials get the untranslated matrix; the backend receives x and y separately, and
        // their depth comes from material word 5.
        pose.last().pose().set(matrix)
        NameplateMaterialBackend.submit(
            collector,
            order,
            DEPTH_ORDER,
            pose,
            list,
            index,
            x,
            y,
            depth(list.materialWord(index, 5)),
            lightCoords,
            alpha,
        )
    }

    /**
     * Emits an entry's rect ops (six words each: x0, y0, x1, y1, color, depth word) as cached background
     * quads, faded by the entry's alpha. Fully transparent ops are skipped.
     */
    internal fun emit(matrix: Matrix4f, entry: NameTagCanvasEntry, buffer: VertexConsumer) {
        val ops = entry.ops
        val opCount = entry.opCount
        for (i in 0 until opCount) {
            val b = i * 6
            val depth = ops[b + 5]
            // Example: an op color of 0x80FF0000 at alpha 0.5 fades to 0x40FF0000; an op whose
            // alpha byte reaches 0 adds no quad.
            val color = fade(ops[b + 4], entry.alpha)
            if (color ushr 24 == 0) continue
            quad(
                matrix, buffer,
                ops[b + 0].toFloat(), ops[b + 1].toFloat(),
                ops[b + 2].toFloat(), ops[b + 3].toFloat(),
                depth(depth), color, entry.lightCoords,
            )
        }
    }

    /** Emits an entry's images (eleven words each) as atlas-textured quads. */
    internal fun emitImages(matrix: Matrix4f, entry: NameTagImageEntry, buffer: VertexConsumer) {
        val images = entry.images
        val size = NameplateAtlas.size
        val imageCount = entry.imageCount
        for (i in 0 until imageCount) {
            val b = i * 11
            val mode = images[b + 10]
            val flat = images[b + 4]
            val direct = NameplateDrawList.imageColor(mode, flat, entry.alpha)
            if (direct ushr 24 == 0) continue
            val x0 = images[b + 0].toFloat()
            val y0 = images[b + 1].toFloat()
            val x1 = images[b + 2].toFloat()
            val y1 = images[b + 3].toFloat()
            // Atlas UVs are stored in pixels and normalised here. For example, a pixel coordinate
            // of 64 with an atlas size of 256 gives 0.25.
            val u0 = images[b + 6].toFloat() / size
            val v0 = images[b + 7].toFloat() / size
            val u1 = images[b + 8].toFloat() / size
            val v1 = images[b + 9].toFloat() / size
            val depth = depth(images[b + 5])
            val light = entry.lightCoords
            // Each corner takes the matching UV corner (x0 with u0, y1 with v1), so the atlas
            // region maps onto the rect without flipping.
            buffer.addVertex(matrix, x0, y1, depth).setColor(direct).setUv(u0, v1).setLight(light)
            buffer.addVertex(matrix, x1, y1, depth).setColor(direct).setUv(u1, v1).setLight(light)
            buffer.addVertex(matrix, x1, y0, depth).setColor(direct).setUv(u1, v0).setLight(light)
            buffer.addVertex(matrix, x0, y0, depth).setColor(direct).setUv(u0, v0).setLight(light)
        }
    }

    private fun entry(): NameTagCanvasEntry {
        if (used == entries.size) entries.add(NameTagCanvasEntry())
        return entries[used++]
    }

    /**
     * A depth word's view depth: base by the layer in the low byte, plus the layer index in the next byte
     * (capped at 31) in [LAYER_STEP]s.
     */
    private fun depth(word: Int): Float {
        // Example: word 0x0203 has low byte 3, so OVER_TEXT 0.04, and layer 2 adds 0.0002, giving
        // 0.0402. An unknown low byte falls back to BACKGROUND.
        val base = when (word and 0xFF) {
            0 -> BEHIND
            1 -> BACKGROUND
            2 -> OVER_BACKGROUND
            3 -> OVER_TEXT
            4 -> BADGE
            else -> BACKGROUND
        }
        return base + min(word shr 8 and 0xFF, 31) * LAYER_STEP
    }

    /** A color with its alpha byte scaled by [alpha]. */
    private fun fade(argb: Int, alpha: Float): Int {
        // Alpha of 1 or more returns the color unchanged; colors are never brightened.
        if (alpha >= 1f) return argb
        // Example: an alpha byte of 0x80 (128) at 0.5 rounds to 64; coerceIn keeps the result
        // within a byte.
        val a = ((argb ushr 24) * alpha).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (argb and 0x00FFFFFF)
    }

    private fun imageRenderType(): RenderType = RenderTypes.text(NameplateAtlas.ID)

    private fun additiveImageRenderType(): RenderType = NameplateMaterialBackend.additiveImages

    private fun renderType(): RenderType {
        var type = frameType
        if (type == null) {
            // Probes the font at most once between begin and endFrame.
            type = probeRenderType()
            frameType = type
        }
        return type
    }

    /**
     * The render type of the font's background renderables. A probe that differs from the last one
     * clears the renderable cache.
     */
    private fun probeRenderType(): RenderType {
        val probe = Minecraft.getInstance().font.prepareBackground(0f, 0f, 0f, 0f, 0)
        // Compared with equals. A different background renderable drops every cached effect, since
        // those came from the previous one.
        if (probe != effectProbe) {
            effects.fill(null)
            effectProbe = probe
        }
        return probe.renderType(Font.DisplayMode.NORMAL)
    }

    /** Renders one rect through a cached background renderable, shifted to [depth]. */
    private fun quad(
        matrix: Matrix4f, buffer: VertexConsumer,
        x0: Float, y0: Float, x1: Float, y1: Float, depth: Float, argb: Int, light: Int,
    ) {
        // Example: a rect at OVER_TEXT (0.04) is shifted by 0.04 − (−0.01) = 0.05 along z, because
        // cached renderables sit at EFFECT_DEPTH.
        emitMatrix.set(matrix).translate(0f, 0f, depth - EFFECT_DEPTH)
        effect(x0, y0, x1, y1, argb).render(emitMatrix, buffer, light, false)
    }

    /**
     * One cached renderable per distinct rect and color, in a hash table of [EFFECT_SLOTS] slots keyed by
     * the coordinates' raw bits and the color.
     */
    private fun effect(x0: Float, y0: Float, x1: Float, y1: Float, argb: Int): TextRenderable {
        // Raw bits keep the key exact, so 0.0f and -0.0f count as different rects.
        val p0 = x0.toRawBits()
        val p1 = y0.toRawBits()
        val p2 = x1.toRawBits()
        val p3 = y1.toRawBits()
        var hash = p0
        hash = hash * 31 + p1
        hash = hash * 31 + p2
        hash = hash * 31 + p3
        hash = hash * 31 + argb
        // Folds the high bits down before the multiply so that all five key words affect the slot.
        hash = hash xor (hash ushr 15)
        // The unsigned shift by 23 keeps the top 9 bits, giving a slot from 0 to 511.
        val slot = (hash * -0x61c88647) ushr (32 - 9)
        val base = slot * EFFECT_KEY_WORDS
        val cached = effects[slot]
        // Direct-mapped: a different rect landing on the same slot fails this check and replaces
        // the cached renderable.
        if (
            cached != null &&
            effectKeys[base] == p0 && effectKeys[base + 1] == p1 && effectKeys[base + 2] == p2 &&
            effectKeys[base + 3] == p3 && effectKeys[base + 4] == argb
        ) return cached
        val renderable = Minecraft.getInstance().font.prepareBackground(x0, y0, x1, y1, argb)
        effectKeys[base] = p0
        effectKeys[base + 1] = p1
        effectKeys[base + 2] = p2
        effectKeys[base + 3] = p3
        effectKeys[base + 4] = argb
        effects[slot] = renderable
        return renderable
    }

    private fun nextBatch(): Batch {
        // Batches are pooled like entries; endFrame clears each used batch and rewinds the count.
        if (batchesUsed == batches.size) batches.add(Batch())
        return batches[batchesUsed++]
    }

    /** Rect entries submitted at [ORDER] during the frame, emitted in one geometry submit. */
    private class Batch : PooledGeometry {
        private val members = ArrayList<NameTagCanvasEntry>()
        val size: Int get() = members.size
        fun add(entry: NameTagCanvasEntry) {
            members.add(entry)
        }
        fun clear() {
            members.clear()
        }
        /**
         * The pose argument is ignored; each member is emitted with the matrix stored when its run
         * was submitted.
         */
        override fun render(pose: PoseStack.Pose, buffer: VertexConsumer) {
            var i = 0
            while (i < members.size) {
                emit(members[i].matrix, members[i], buffer)
                i++
            }
        }
    }
}
