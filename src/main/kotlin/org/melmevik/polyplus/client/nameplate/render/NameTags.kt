/*
 * Restyles player name tags by hooking into vanilla's tag drawing. A begin call binds one player
 * name and has NameTagSupport prepare the shared tag and draw list. observe then adjusts or hides
 * the first opaque and the first see-through text submission, and afterName redraws hidden text
 * from the measured layout. The draw list is replayed as solid and textured quads, interleaved
 * with backend material geometry in emission order, at small fixed depth offsets. A score line is
 * held back while its name is planned and replayed in endName once the name state is released. All
 * state is kept in this singleton for one name at a time, and endFrame clears whatever is left
 * over.
 */
package org.melmevik.polyplus.client.nameplate.render

import net.minecraft.class_10017
import net.minecraft.class_1297
import net.minecraft.class_1921
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_4597
import net.minecraft.class_5481
import net.minecraft.class_742
import org.joml.Matrix4f
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.nameplate.NameplatePolyNametag
import org.melmevik.polyplus.client.nameplate.engine.NameplateAtlas
import org.melmevik.polyplus.client.nameplate.material.NameplateMaterialBackend

/** Coordinates vanilla nametag drawing with the planner, layout measurement and draw list replay. */
object NameTags {
    /**
     * Passed to NameTagSupport.hide when a restyled name must not show vanilla's own glyphs.
     */
    private const val HIDDEN_ALPHA = 0
    private const val VANILLA_BACKGROUND_OPACITY = 0.25f
    /**
     * Depth added per sub-layer on top of a base depth; depth caps the sub-layer at 31, so the
     * largest offset is 0.0031, which is smaller than every gap between the base depths below.
     */
    private const val LAYER_STEP = 0.0001f
    private const val BEHIND = -0.02f
    private const val BACKGROUND = -0.01f
    private const val OVER_BACKGROUND = -0.005f
    private const val OVER_TEXT = 0.04f
    private const val BADGE = 0.03f

    private val tag = NameplateDrawTag()
    private val list = NameplateDrawList()
    private val layout = NameTagLayout()

    /**
     * Non-null while a name is in progress; beginName and scoreLine refuse to start a second one
     * until release clears it.
     */
    private var binding: NameTagBinding? = null
    /**
     * Marks that the first opaque pass for the current name has been decorated, so later opaque
     * passes go to vanilla unchanged.
     */
    private var captured = false
    private var seeThroughSeen = false
    /**
     * Set by observe when the opaque text was hidden for restyling, and consumed once by
     * afterName.
     */
    private var hidden = false
    private var capturedText: class_5481? = null
    private var dy = 0f
    private var textColor = 0
    private var shadow = false
    /**
     * True only while scoreLine runs the original score call, so deferLine can capture its first
     * opaque draw.
     */
    private var deferring = false
    private var deferredLine: Runnable? = null

    /** Final foreground colour; equals the input unless the name was hidden for restyling. */
    @JvmStatic
    var drawColor = 0
        private set

    /** Background colour for the line being drawn now. */
    @JvmStatic
    var drawBackground = 0
        private set

    @JvmStatic
    fun bind(player: class_742, state: Any) {
        // Render states that are not NameTagState are ignored and get no binding.
        val tag = state as? NameTagState ?: return
        tag.`polyplus$setNameTag`(binding(player))
    }

    /** Returns true when restyle state was prepared for this name. */
    @JvmStatic
    fun beginStateName(state: Any): Boolean {
        val tag = (state as? NameTagState)?.`polyplus$nameTag`()
        // A state that is not class_10017 falls back to a distance of 0.0.
        return beginName(tag, PlayerSignals.of(state), (state as? class_10017)?.field_53332 ?: 0.0)
    }

    /** Defers vanilla's aligned score line until its base name has produced a valid layout. */
    @JvmStatic
    fun renderStateScore(state: Any, original: Runnable) =
        scoreLine((state as? NameTagState)?.`polyplus$nameTag`(), original)

    /** Defers the score line for entity-based hooks. */
    @JvmStatic
    fun renderEntityScore(entity: class_1297, original: Runnable) =
        scoreLine((entity as? class_742)?.let { binding(it) }, original)

    private fun scoreLine(bound: NameTagBinding?, original: Runnable) {
        // Falls through to vanilla when no player is bound, when another name is already in
        // progress, when a deferral is already running, or when support reports the binding
        // unusable.
        if (bound == null || binding != null || deferring || !NameTagSupport.usable(bound)) {
            original.run()
            return
        }
        // Clears any stale capture so deferLine accepts exactly one draw from this call.
        deferredLine = null
        deferring = true
        try {
            original.run()
        } finally {
            deferring = false
        }
    }

    /** Whether the current non-see-through line should be captured for replay instead of drawn now. */
    @JvmStatic
    fun deferLine(seeThrough: Boolean) = deferring && !seeThrough && deferredLine == null

    /** Captures the exact aligned score draw call while the base line is deferred. */
    @JvmStatic
    fun defer(draw: Runnable) { deferredLine = draw }

    private fun replayLine() {
        // Clearing the slot before running the draw means a reentrant call finds nothing to replay
        // twice.
        val draw = deferredLine ?: return
        deferredLine = null
        draw.run()
    }

    /** Planner entry for the entity dispatch band. */
    @JvmStatic
    fun beginEntityName(entity: class_1297): Boolean {
        val player = entity as? class_742 ?: return false
        val distance = class_310.method_1551().method_1561().method_23168(entity)
        return beginName(binding(player), null, distance)
    }

    private fun binding(player: class_742): NameTagBinding? =
        NameTagSupport.binding(player.method_5667(), player.method_5820(), player === class_310.method_1551().field_1724)

    /** Releases state that belongs specifically to a planned entity name. */
    @JvmStatic
    fun endName(started: Boolean) {
        try {
            // Replay happens in finally, after release, so the held score line is still drawn when
            // releasing throws or when no name was started.
            if (started) release()
        } finally {
            replayLine()
        }
    }

    private fun beginName(bound: NameTagBinding?, signals: PlayerSignalRecord?, distanceSq: Double): Boolean {
        // Unbound, already-busy or unusable names return false, so the caller skips endName's
        // release and vanilla draws as usual.
        if (bound == null || binding != null || !NameTagSupport.usable(bound)) return false
        if (!NameTagSupport.prepare(bound, tag, list, signals, distanceSq)) return false
        binding = bound
        // Per-name flags are reset only after prepare succeeds; a failed prepare leaves the
        // previous values untouched.
        captured = false
        seeThroughSeen = false
        hidden = false
        return true
    }

    /**
     * Observes either the opaque vanilla glyph markers or plate crossings. Failures leave vanilla's own calls untouched.
     */
    @JvmStatic
    fun observe(
        font: class_327,
        text: class_2561,
        x: Float,
        y: Float,
        color: Int,
        seeThrough: Boolean,
        pose: Matrix4f,
        buffers: class_4597,
        background: Int,
        light: Int,
    ): Boolean {
        val bound = binding ?: return false
        hidden = false

        if (seeThrough) {
            // Only the first see-through pass is handled.
            if (seeThroughSeen) return false
            seeThroughSeen = true
            drawColor = color
            // When the draw list owns the plate, vanilla must not draw a second one.
            drawBackground = if (list.ownsBackground) 0 else background
            // True only when the background was suppressed, that is when the list owns it and
            // vanilla's background was non-zero.
            return drawBackground != background
        }

        if (captured) return false
        captured = true
        var failed = false
        try {
            decorate(font, text, x, y, color, pose, buffers, light)
        } catch (e: RuntimeException) {
            NameTagSupport.fail(bound, e)
            list.restyle = false
            failed = true
        }

        hidden = list.restyle
        drawColor = if (hidden) NameTagSupport.hide(color, HIDDEN_ALPHA) else color
        drawBackground = if (list.ownsBackground && !failed) 0 else background
        // True tells the caller to use drawColor and drawBackground in place of its own values.
        return drawColor != color || drawBackground != background
    }

    /** Redraws the text after a hidden opaque vanilla submission, or restores vanilla on failure. */
    @JvmStatic
    fun afterName(font: class_327, x: Float, y: Float, color: Int, pose: Matrix4f, buffers: class_4597, light: Int) {
        if (!hidden) return
        // Cleared first so that one hidden submission is redrawn only once.
        hidden = false
        val bound = binding ?: return

        try {
            list.baseShadow = shadow
            // The plate offsets from the draw list and the style's vertical shift move the redrawn
            // text together with the plate.
            NameTagText.redraw(font, pose, buffers, x + list.plateDx, y + dy + list.plateDy, textColor, light, layout, list)
        } catch (e: RuntimeException) {
            NameTagSupport.fail(bound, e)
            val text = capturedText ?: return
            try {
                // The fallback draws the captured glyphs without plate offsets so that the name
                // stays visible after a layout failure.
                NameTagText.plain(font, text, x, y + dy, textColor, pose, buffers, light)
            } catch (again: RuntimeException) {
                NameTagSupport.error("Could not redraw a hidden name tag", again)
            }
        }
    }

    /** Resets per-frame name state and the backend's frame bookkeeping. */
    @JvmStatic
    fun endFrame() {
        // Also clears a name whose endName never ran, so the next frame can bind again.
        release()
        deferring = false
        deferredLine = null
        NameplateMaterialBackend.endFrame()
        NameTagSupport.endFrame()
    }

    /** Scales the configured label opacity relative to vanilla's 0.25 default onto a 0.7 plate alpha. */
    @JvmStatic
    fun plateAlpha(): Float {
        val vanillaOpacity = class_310.method_1551().field_1690.method_19343(VANILLA_BACKGROUND_OPACITY)
        // With the option at the vanilla default of 0.25 the argument is 0.7 × 0.25 / 0.25 = 0.7;
        // at 0.5 it becomes 1.4 before NameTagSupport.plateAlpha receives it.
        return NameTagSupport.plateAlpha(0.7f * vanillaOpacity / VANILLA_BACKGROUND_OPACITY)
    }

    private fun decorate(
        font: class_327,
        text: class_2561,
        x: Float,
        y: Float,
        color: Int,
        pose: Matrix4f,
        buffers: class_4597,
        light: Int,
    ) {
        val sequence = text.method_30937()
        // Kept for afterName's plain fallback.
        capturedText = sequence
        val styled = NameplatePolyNametag.style(color, font.method_30880(sequence))
        // When the style does not apply, the tag keeps vanilla's colour, no shadow and no vertical
        // shift.
        textColor = if (styled) NameplatePolyNametag.textArgb else color
        shadow = styled && NameplatePolyNametag.shadow
        dy = if (styled) NameplatePolyNametag.dy else 0f

        layout.scan(font, sequence, tag.profileName, textColor, tag)
        // The alpha is the top byte of the ARGB colour; for example 0x80FFFFFF gives 128.
        tag.textAlpha = textColor ushr 24
        // Background spans the laid-out text, starting one pixel above and left of it.
        tag.backgroundX0 = -1
        tag.backgroundY0 = -1
        tag.backgroundX1 = layout.width
        // The bottom edge is taken from the font's field_2000.
        tag.backgroundY1 = font.field_2000

        if (styled) NameplatePolyNametag.applyTo(tag)
        NameTagSupport.measureAndDraw(tag, list)
        // The list is drawn at the shifted y, so the plate and the redrawn text in afterName share
        // the same dy.
        drawList(list, pose, buffers, x, y + dy, light)
    }

    /** Replays runs and backend geometry strictly in emission order. */
    @JvmStatic
    fun drawList(
        list: NameplateDrawList,
        pose: Matrix4f,
        buffers: class_4597,
        x: Float,
        y: Float,
        light: Int,
    ) {
        val alpha = plateAlpha()
        // A zero plate alpha skips every run and all backend geometry.
        if (alpha <= 0f) return

        var run = 0
        for (k in 0 until list.materialCount) {
            // Word 12 of a material is the run index it follows: with runCount 7 and two materials
            // at 3 and 5, the order is runs 0–2, material 0, runs 3–4, material 1, then runs 5–6.
            val runTo = list.materialWord(k, 12)
            emitRuns(list, pose, buffers, x, y, light, alpha, run, runTo)
            run = runTo

            // Backend bytes remain part of the same ordered stream as planner runs.
            NameplateMaterialBackend.submit(buffers, pose, list, k, x, y, depth(list.materialWord(k, 5)), light, alpha)
        }
        // Runs after the last material, or all runs when there are no materials.
        emitRuns(list, pose, buffers, x, y, light, alpha, run, list.runCount)
    }

    private fun emitRuns(
        list: NameplateDrawList,
        pose: Matrix4f,
        buffers: class_4597,
        x: Float,
        y: Float,
        light: Int,
        alpha: Float,
        from: Int,
        to: Int,
    ) {
        for (run in from until to) {
            val start = list.runFrom(run)
            val end = list.runTo(run)
            when (list.runKind(run)) {
                // Kind 0 is solid quads, kind 1 is images in the nameplate atlas, and any other
                // kind is images drawn with the backend's additive type.
                0 -> emit(list, pose, buffers, x, y, light, alpha, start, end)
                1 -> emitImages(list, pose, buffers, class_1921.method_23028(NameplateAtlas.ID), x, y, light, alpha, start, end)
                else -> emitImages(list, pose, buffers, NameplateMaterialBackend.additiveImages, x, y, light, alpha, start, end)
            }
        }
    }

    /** Replays position/colour quads in argb packed records. */
    private fun emit(
        list: NameplateDrawList,
        pose: Matrix4f,
        buffers: class_4597,
        x: Float,
        y: Float,
        light: Int,
        alpha: Float,
        from: Int,
        to: Int,
    ) {
        if (to <= from) return
        val ops = list.ops
        val sink = buffers.getBuffer(class_1921.method_49045())
        for (op in from until to) {
            // Each op takes six ints: x0, y0, x1, y1, colour and depth word.
            val at = op * 6
            val argb = NameplateDrawList.fade(ops[at + 4], alpha)
            // Quads whose alpha fades to zero emit no vertices.
            if ((argb ushr 24) == 0) continue
            val z = depth(ops[at + 5])
            val x0 = x + ops[at + 0]
            val y0 = y + ops[at + 1]
            val x1 = x + ops[at + 2]
            val y1 = y + ops[at + 3]
            // The vertices go around the rectangle from its (x0, y1) corner, one of four for each
            // quad.
            sink.method_22918(pose, x0, y1, z).method_39415(argb).method_60803(light)
            sink.method_22918(pose, x1, y1, z).method_39415(argb).method_60803(light)
            sink.method_22918(pose, x1, y0, z).method_39415(argb).method_60803(light)
            sink.method_22918(pose, x0, y0, z).method_39415(argb).method_60803(light)
        }
    }

    /** Replays position/color/uv quads in packed argb records. */
    private fun emitImages(
        list: NameplateDrawList,
        pose: Matrix4f,
        buffers: class_4597,
        type: class_1921,
        x: Float,
        y: Float,
        light: Int,
        alpha: Float,
        from: Int,
        to: Int,
    ) {
        if (to <= from) return
        val images = list.images
        val size = NameplateAtlas.size.toFloat()
        val sink = buffers.getBuffer(type)
        for (i in from until to) {
            // Each image takes eleven ints: rectangle at 0–3, colour inputs at 4 and 10, depth
            // word at 5, and atlas pixel coordinates at 6–9.
            val at = i * 11
            val argb = NameplateDrawList.imageColor(images[at + 10], images[at + 4], alpha)
            if ((argb ushr 24) == 0) continue

            val z = depth(images[at + 5])
            val x0 = x + images[at + 0]
            val y0 = y + images[at + 1]
            val x1 = x + images[at + 2]
            val y1 = y + images[at + 3]
            // Pixel coordinates are divided by the atlas size; u 16 in a 256-pixel atlas gives
            // 0.0625.
            val u0 = images[at + 6] / size
            val v0 = images[at + 7] / size
            val u1 = images[at + 8] / size
            val v1 = images[at + 9] / size

            sink.method_22918(pose, x0, y1, z).method_39415(argb).method_22913(u0, v1).method_60803(light)
            sink.method_22918(pose, x1, y1, z).method_39415(argb).method_22913(u1, v1).method_60803(light)
            sink.method_22918(pose, x1, y0, z).method_39415(argb).method_22913(u1, v0).method_60803(light)
            sink.method_22918(pose, x0, y0, z).method_39415(argb).method_22913(u0, v0).method_60803(light)
        }
    }

    private fun release() {
        // Clearing binding is what lets the next beginName or scoreLine start.
        binding = null
        hidden = false
        capturedText = null
        NameTagSupport.release(tag)
    }

    private fun depth(word: Int): Float {
        // The low byte picks a base depth, and unknown values fall back to BACKGROUND.
        val base = when (word and 0xff) {
            0 -> BEHIND
            1 -> BACKGROUND
            2 -> OVER_BACKGROUND
            3 -> OVER_TEXT
            4 -> BADGE
            else -> BACKGROUND
        }
        // Bits 8–15 give the sub-layer: 0x0503 yields 0.04 + 5 × 0.0001 = 0.0405, and 0x2801 caps
        // 40 to 31, giving -0.01 + 0.0031 = -0.0069, which still stays below OVER_BACKGROUND.
        return base + minOf((word shr 8) and 0xff, 31) * LAYER_STEP
    }
}
