/*
 * Decides whether a text display riding a player shows that player's name, and if so draws a
 * nameplate block in place of that name line. bind runs per render state: it walks up the vehicle
 * chain to a player, finds the last line holding the profile name, checks that no shallower
 * display already shows it, and latches a cached DisplayTagBinding on the state. begin arms the
 * shared scratch through start; drawLine then sends the name line through drawName and holds every
 * other line for replay; end clears the bracket. All scratch is shared object state, so brackets
 * must not interleave.
 */
package org.melmevik.polyplus.client.nameplate.render

import net.minecraft.class_10071
import net.minecraft.class_1297
import net.minecraft.class_1657
import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_4597
import net.minecraft.class_5224
import net.minecraft.class_5481
import net.minecraft.client.gui.Font
import net.minecraft.world.entity.Display
import org.joml.Matrix4f
import org.melmevik.polyplus.client.PolyPlusBadge
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.nameplate.NameplateWearers
import org.melmevik.polyplus.client.nameplate.engine.LongObjectMap
import org.melmevik.polyplus.client.network.http.responses.BodySlot

// Links text display render states to nameplate wearers. The wearer binding is latched on the
// render state through DisplayTagState; begin/end bracket each drawn tag and own the per-frame
// scratch (draw tag, draw list, layout and the held line calls).
object DisplayTags {
    // how deep the vehicle chain and the rider tree are walked
    private const val MAX_DEPTH = 8
    // the bind cache is cleared once it holds this many entries
    private const val MAX_BINDINGS = 256
    // only random (version 4) player ids can wear a nameplate
    private const val UUID_VERSION = 4

    // scratch keeps the per-frame bracket allocation-free
    private val tag = NameplateDrawTag()
    /**
     * Filled by the draw source in start and measured in drawName; its ownsBackground,
     * plateDx/plateDy and text settings steer the rest of the bracket.
     */
    private val list = NameplateDrawList()
    /**
     * Scanned over the name line in drawName; its nameStart/nameEnd glyph range drives both
     * restyle and the letter redraw.
     */
    private val layout = NameTagLayout()
    // the wearer binding for the bracket in progress, null outside it and when not armed
    private var binding: DisplayTagBinding? = null
    // line info captured at begin for the name line test
    private var info: Display.TextDisplay.CachedInfo? = null
    /**
     * The display flag byte captured at begin, read only by measureBlock to pick the alignment.
     */
    private var flags: Byte = 0
    // lines held back while a nameplate draws, replayed right after the block
    private val held = ArrayList<HeldDisplayLine>()
    /**
     * Number of live entries in held; slots past it are recycled objects kept so holding a line
     * allocates nothing once the list has grown.
     */
    private var heldCount = 0

    // binds the display and latches the result on the render state
    @JvmStatic
    fun bind(display: Display.TextDisplay, state: class_10071, partialTick: Float) {
        // Render states that do not implement DisplayTagState are left untouched.
        val access = state as? DisplayTagState ?: return
        val text = state.field_53588
        // A null field_53588 leaves binding null, and that null is still written below so a stale
        // latch from an earlier frame is cleared.
        val binding = text?.let { bind(display, state.field_53589, it.comp_1336().method_48889(partialTick), partialTick) }
        // Bindings are cached and shared across frames, so the distance is written onto the
        // instance every bind instead of being part of the cache key.
        binding?.distanceSq = state.field_53332
        access.`polyplus$setDisplayTag`(binding)
    }

    @JvmStatic
    fun begin(state: class_10071) {
        val bound = (state as? DisplayTagState)?.`polyplus$displayTag`()
        // A state without text passes flag byte 0.
        start(bound, state.field_53589, state.field_53588?.comp_1338() ?: 0)
    }

    @JvmStatic
    fun end() {
        // end also replays lines held after a name line that never came, so no line is lost when
        // the block does not draw.
        binding = null
        info = null
        NameTagSupport.release(tag)
        replayHeld()
    }

    // while a nameplate owns the background the vanilla background is made fully transparent
    @JvmStatic
    fun backgroundColor(color: Int): Int = if (binding != null && list.ownsBackground) color and 0xFFFFFF else color

    // the line handler for every text display line. The wearer's name line draws the nameplate
    // block, every other line is held back and replayed after it. On failure the vanilla draw runs.
    @JvmStatic
    fun drawLine(
        font: class_327,
        text: class_5481,
        x: Float,
        y: Float,
        color: Int,
        dropShadow: Boolean,
        matrix: Matrix4f,
        buffers: class_4597,
        displayMode: Font.DisplayMode,
        lightCoords: Int,
        original: DisplayLineDraw,
    ): Int {
        // Snapshots taken because binding is cleared partway through the name draw.
        val bound = binding
        val cached = info
        // Unarmed bracket: every line takes the vanilla draw.
        if (bound == null || cached == null) return original.draw(text, x, y, dropShadow, color)
        if (!isNameLine(bound, cached, text)) {
            // Returns 0 as the width; the real draw happens when the held lines are replayed.
            hold(original, text, x, y, dropShadow, color)
            return 0
        }
        // cleared so lines re-entering during the draw go straight through
        binding = null
        // Lines held before the name line are replayed right after the block; lines after it see a
        // null binding and draw immediately, so the original order of the other lines is kept.
        try {
            return drawName(bound, cached, font, text, x, y, color, dropShadow, matrix, buffers, displayMode, lightCoords, original)
        } finally {
            replayHeld()
        }
    }

    /**
     * Draws the nameplate block for the name line, then draws the name text itself in one of three
     * ways: vanilla and unmoved, a single restyled vanilla pass, or a hidden vanilla pass with the
     * letters redrawn on top. Any failure while drawing the block falls back to the plain vanilla
     * line.
     */
    private fun drawName(
        bound: DisplayTagBinding,
        cached: Display.TextDisplay.CachedInfo,
        font: class_327,
        text: class_5481,
        x: Float,
        y: Float,
        color: Int,
        dropShadow: Boolean,
        matrix: Matrix4f,
        buffers: class_4597,
        displayMode: Font.DisplayMode,
        lightCoords: Int,
        original: DisplayLineDraw,
    ): Int {
        // Order matters: the scan fills the tag's name glyph range, measureBlock fills its
        // extents, measureAndDraw lays out the list, and only then is the block placed at the name
        // line minus its origin.
        try {
            layout.scan(font, text, tag.profileName, color, tag)
            measureBlock(tag, bound, cached, flags, color ushr 24)
            NameTagSupport.measureAndDraw(tag, list)
            NameTags.drawList(list, matrix, buffers, x - nameOriginX(tag), y - nameOriginY(tag), lightCoords)
        } catch (e: RuntimeException) {
            NameTagSupport.error("A nameplate on a server name tag failed to draw", e)
            return original.draw(text, x, y, dropShadow, color)
        }
        // only the field_33994 mode keeps the line in place and vanilla
        val told = displayMode != class_327.class_6415.field_33994
        // The plate offsets shift the name text only when it is not drawn in the field_33994 mode.
        val at = if (told) x + list.plateDx else x
        val drop = if (told) y + list.plateDy else y
        if (!told) return original.draw(text, x, y, dropShadow, color)
        // When nothing in the list needs a separate letter pass, recoloring the name glyphs inside
        // the vanilla draw is enough.
        if (!redraws(list, dropShadow)) {
            // the restyled text is the only pass
            val shown = restyle(text, list, color, dropShadow, layout.nameStart, layout.nameEnd)
            return original.draw(shown, at, drop, dropShadow, color)
        }
        // the vanilla draw runs hidden, the letters are redrawn on top
        val drawn = original.draw(text, at, drop, dropShadow, NameTagSupport.hide(color, HIDDEN_ALPHA))
        try {
            list.baseShadow = dropShadow
            NameTagText.redraw(font, matrix, buffers, at, drop, color, lightCoords, layout, list, displayMode)
        } catch (e: RuntimeException) {
            NameTagSupport.error("A nameplate on a server name tag failed to draw its letters", e)
            // If the redraw fails, the letters are drawn plainly so the name does not vanish
            // behind the hidden pass.
            NameTagText.plain(font, text, at, drop, color, matrix, buffers, lightCoords, displayMode)
        }
        return drawn
    }

    private fun hold(draw: DisplayLineDraw, text: class_5481, x: Float, y: Float, dropShadow: Boolean, color: Int) {
        // Grows the pool only when every existing slot is already in use.
        if (heldCount == held.size) held += HeldDisplayLine()
        val line = held[heldCount++]
        line.draw = draw
        line.text = text
        line.x = x
        line.y = y
        line.dropShadow = dropShadow
        line.color = color
    }

    private fun replayHeld() {
        // The count is reset before any line is drawn, and each slot's references are cleared, so
        // the pool keeps no text alive after the replay.
        val count = heldCount
        heldCount = 0
        for (i in 0 until count) {
            val line = held[i]
            val draw = line.draw
            val text = line.text
            line.draw = null
            line.text = null
            if (draw != null && text != null) draw.draw(text, line.x, line.y, line.dropShadow, line.color)
        }
    }

    // forgets held lines without drawing them
    private fun dropHeld() {
        for (i in 0 until heldCount) {
            held[i].draw = null
            held[i].text = null
        }
        heldCount = 0
    }

    // arms the bracket for a bound tag, the block draws between begin and end
    private fun start(bound: DisplayTagBinding?, cached: Display.TextDisplay.CachedInfo?, displayFlags: Byte) {
        // Leftovers from an unfinished bracket are dropped without drawing, so the end call below
        // has nothing to replay and only clears the state.
        dropHeld()
        end()
        if (bound == null || cached == null) return
        prepare(bound, tag, deferred = false)
        list.reset()
        val drawn =
            try {
                NameplateDrawSources.current.prepare(tag, list)
            } catch (e: RuntimeException) {
                NameTagSupport.error("A nameplate on a server name tag failed to prepare", e)
                false
            }
        // A source that declines or throws leaves the bracket unarmed, so the whole display draws
        // vanilla.
        if (!drawn) {
            NameTagSupport.release(tag)
            return
        }
        binding = bound
        info = cached
        flags = displayFlags
    }

    // resolves the nameplate wearer shown by a display, the binding is cached per display and
    // reused while nothing it depends on changed
    @JvmStatic
    fun bind(
        display: Display.TextDisplay,
        info: Display.TextDisplay.CachedInfo?,
        opacity: Int,
        partialTick: Float,
    ): DisplayTagBinding? {
        // Every rejection returns null, and a null binding makes the display draw vanilla.
        if (info == null || !display.method_5765() || !visible(opacity)) return null
        val player = rider(display) ?: return null
        val wearer = player.method_5667()
        if (wearer.version() != UUID_VERSION) return null
        if (!PolyPlusCosmeticsConfig.isVisible(BodySlot.Nameplate, wearer)) return null
        val equip = NameplateWearers.resolve(wearer) ?: return null
        val profileName = player.method_5820()
        val lines = info.comp_1247()
        // The cache key is the display's method_5628 value.
        val key = display.method_5628().toLong()
        val cached = bindings[key]
        // the name line scan reruns only when the lines or the profile name changed
        val nameLine =
            if (cached != null && cached.lines === lines && cached.profileName == profileName) cached.nameLine else nameLine(lines, profileName)
        if (nameLine < 0) return null
        // Only one display per player, the shallowest that shows the name, receives the nameplate.
        if (!shallowest(player, display, profileName)) return null
        // The local client player gets flag bit 2 and a zero distance in prepare.
        val own = player === class_310.method_1551().field_1724
        val signals = PlayerSignals.sample(player, partialTick)
        // The cached instance is reused only when every input is identical (equip and signals by
        // identity); any change makes a new binding.
        if (cached != null && cached.wearer == wearer && cached.equip === equip && cached.nameLine == nameLine && cached.own == own && cached.profileName == profileName && cached.signals === signals) return cached
        // The whole map is cleared instead of evicting one entry; displays simply rebind on their
        // next frame.
        if (bindings.size >= MAX_BINDINGS) bindings.clear()
        val instance = DisplayTagBinding(wearer, profileName, equip, nameLine, own, signals, lines)
        bindings[key] = instance
        return instance
    }

    // whether the text opacity is high enough for the tag to count as shown
    fun visible(opacity: Int): Boolean {
        // Only the low byte of the opacity counts.
        val alpha = opacity and 0xFF
        if (alpha < OPAQUE_BELOW) return true
        return alpha >= VISIBLE_ALPHA
    }

    @JvmStatic
    fun prepare(binding: DisplayTagBinding, tag: NameplateDrawTag, deferred: Boolean) {
        tag.wearer = binding.wearer
        tag.profileName = binding.profileName
        tag.equip = binding.equip
        // Bit 1 is always set; bit 2 marks the local player.
        tag.flags = 1 or (if (binding.own) 2 else 0)
        tag.badgeShown = PolyPlusBadge.shouldBadge(binding.wearer)
        tag.deferred = deferred
        tag.distanceSq = if (binding.own) 0.0 else binding.distanceSq
        tag.signals = binding.signals
    }

    // the name line is matched by identity of the line text
    @JvmStatic
    fun isNameLine(binding: DisplayTagBinding, info: Display.TextDisplay.CachedInfo?, text: class_5481): Boolean {
        val lines = info?.comp_1247() ?: return false
        // The index is bounds-checked because it can outlive a shorter line list; the match is by
        // text identity, not by content.
        return binding.nameLine < lines.size && lines[binding.nameLine].comp_1249() === text
    }

    // fills the tag's measured extents from the non-empty lines around the name line, a block of
    // more than 3 lines is measured as the name line alone
    @JvmStatic
    fun measureBlock(
        tag: NameplateDrawTag,
        binding: DisplayTagBinding,
        info: Display.TextDisplay.CachedInfo,
        flags: Byte,
        textAlpha: Int,
    ) {
        val lines = info.comp_1247()
        val name = binding.nameLine
        // Maps the display's alignment to the 0, 1, 2 codes used by doubled.
        tag.align =
            when (Display.TextDisplay.method_48902(flags)) {
                Display.TextDisplay.Align.LEFT -> 0
                Display.TextDisplay.Align.RIGHT -> 1
                Display.TextDisplay.Align.CENTER -> 2
            }
        var head = name
        var tail = name
        for (line in lines.indices) if (lines[line].comp_1250() > 0) {
            head = minOf(head, line)
            tail = maxOf(tail, line)
        }
        val span = tail - head + 1
        // the scratch may hold widths from an earlier tag
        tag.lineWidths.fill(0)
        if (span > 3) {
            tag.lineCount = 1
            tag.nameLine = 0
            tag.lineWidths[0] = lines[name].comp_1250()
        } else {
            tag.lineCount = span
            tag.nameLine = name - head
            for (offset in 0 until span) tag.lineWidths[offset] = lines[head + offset].comp_1250()
        }
        tag.textAlpha = textAlpha
        tag.badgeGapX = Int.MIN_VALUE
    }

    @JvmStatic
    fun nameOriginX(tag: NameplateDrawTag): Int = -extent(tag, horizontal = true)

    @JvmStatic
    fun nameOriginY(tag: NameplateDrawTag): Int = -extent(tag, horizontal = false)

    // how far the block reaches left of (or above) the name line, never positive
    private fun extent(
        tag: NameplateDrawTag,
        horizontal: Boolean,
    ): Int {
        val count = tag.lineCount
        val name = tag.nameLine
        // The block width is the widest measured line.
        var widest = 0
        run {
            var i = 0
            while (i < count) {
                widest = maxOf(widest, tag.lineWidths[i])
                i++
            }
        }
        // The name line's own doubled offset, subtracted so every extent is relative to the name
        // line.
        val nameOffset = doubled(tag.align, widest, tag.lineWidths[name])
        var low = 0
        var line = 0
        while (line < count) {
            // empty lines only offset, they add no extent
            if (line == name || tag.lineWidths[line] > 0) {
                low =
                    if (horizontal) {
                        // Offsets are kept doubled so a centered line stays an integer until this
                        // single floor division. Example: align 2, widest 50, name width 30 gives
                        // nameOffset 20; a width 50 line gives floorDiv(0 - 20, 2) = -10, so the
                        // block reaches 10 left of the name.
                        minOf(low, Math.floorDiv(doubled(tag.align, widest, tag.lineWidths[line]) - nameOffset, 2))
                    } else {
                        // Lines are 10 units apart, so only lines above the name line push the
                        // vertical extent negative.
                        minOf(low, (line - name) * 10)
                    }
            }
            line++
        }
        // A badge reserves 11 units to the left, unless its placement is -1 or 2.
        if (horizontal && tag.badgeShown && reservesBadge(tag)) low = minOf(low, -11)
        return low
    }

    private fun reservesBadge(tag: NameplateDrawTag): Boolean {
        val equip = tag.equip ?: return false
        val placement = NameplateDrawSources.current.badgePlacement(equip)
        // Placements -1 and 2 reserve no space to the left of the name.
        return placement != -1 && placement != 2
    }

    // twice the offset of a line of the given width inside the widest line
    private fun doubled(
        align: Int,
        widest: Int,
        width: Int,
    ): Int =
        when (align) {
            0 -> 0
            // Align 0 gives every line offset 0, and align 1 the full width difference (doubled);
            // the else branch gives half of it (doubled).
            1 -> 2 * (widest - width)
            else -> widest - width
        }

    // recolors the default font glyphs inside [nameStart, nameEnd) of the line text
    @JvmStatic
    fun restyle(
        text: class_5481,
        list: NameplateDrawList,
        base: Int,
        shadow: Boolean,
        nameStart: Int,
        nameEnd: Int,
    ): class_5481 = Restyled(text, list, base and 0xFFFFFF, shadow, nameStart, nameEnd)

    // whether the letters need a redraw instead of the restyled vanilla draw
    @JvmStatic
    fun redraws(list: NameplateDrawList, dropShadow: Boolean): Boolean =
        list.restyle || list.textOutline != 0 ||
            shadow(list, dropShadow) != dropShadow ||
            dropShadow && list.textShadowUse == 3 && list.textShadow != 0

    // the shadow a letter draws with
    @JvmStatic
    fun shadow(
        list: NameplateDrawList,
        dropShadow: Boolean,
    ): Boolean =
        when (list.textShadowUse) {
            1 -> false
            2 -> true
            else -> dropShadow
        }

    fun defaultFont(style: class_2583): Boolean = style.method_27708() == class_2583.field_24359

    // a wrapper over the line text that swaps the style of the name glyphs as they flow through
    private class Restyled(
        private val source: class_5481,
        private val list: NameplateDrawList,
        private val base: Int,
        private val shadow: Boolean,
        private val nameStart: Int,
        private val nameEnd: Int,
    ) : class_5481 {
        /**
         * The glyph counter restarts on every accept call and counts in visit order, matching the
         * glyph indices of nameStart and nameEnd.
         */
        override fun accept(sink: class_5224): Boolean {
            var glyph = 0
            return source.accept { index, style, codepoint ->
                val at = glyph++
                val restyled = if (at in nameStart until nameEnd) recolor(style) else style
                sink.accept(index, restyled, codepoint)
            }
        }

        private fun recolor(style: class_2583): class_2583 {
            // Glyphs in any other font keep their style untouched.
            if (!defaultFont(style)) return style
            val color = style.method_10973()
            // An uncolored glyph is treated as having the base color.
            val sourceRgb = color?.method_27716() ?: base
            val rgb = list.glyphRgb(color != null, sourceRgb) and 0xFFFFFF
            // Returning the same style when the color would not change avoids building a new style
            // object for every glyph.
            if (rgb == sourceRgb) return style
            // guarded as opaque colors
            val guarded =
                (if (shadow) NameplateDrawList.guardShadowed(0xFF000000.toInt() or rgb) else NameplateDrawList.guard(0xFF000000.toInt() or rgb)) and 0xFFFFFF
            // The guard can map the color back to the source color, which again leaves the style
            // as it is.
            if (guarded == sourceRgb) return style
            return style.method_36139(guarded)
        }
    }

    // the first player up the vehicle chain of the display, null if there is none
    private fun rider(display: class_1297): class_1657? {
        // Walking starts at the display itself, so the display is never returned as its own rider.
        var current: class_1297 = display
        repeat(MAX_DEPTH) {
            val vehicle = current.method_5854() ?: return null
            // a chain looping back to the display has no rider
            if (vehicle === display) return null
            if (vehicle is class_1657) return vehicle
            current = vehicle
        }
        return null
    }

    // the last line showing the profile name in the default font, or -1
    private fun nameLine(
        lines: List<Display.TextDisplay.CachedLine>,
        profileName: String,
    ): Int {
        // An empty name would match everywhere, so it never counts as found.
        if (profileName.isEmpty()) return -1
        // Walked backwards so the last matching line wins.
        for (line in lines.indices.reversed()) {
            // plainDefaults is not cleared; only indices below plain.length are ever read.
            plain.setLength(0)
            lines[line].comp_1249().accept(sink)
            if (findName(plain, plainDefaults, profileName) >= 0) return line
        }
        return -1
    }

    // reused plain glyph collector, one char and one default-font flag per glyph
    private val plain = StringBuilder()
    /**
     * A var because the sink doubles it when a line has more glyphs than it holds.
     */
    private var plainDefaults = BooleanArray(64)
    private val sink =
        class_5224 { index, style, codepoint ->
            val at = plain.length
            // Doubling keeps the array in step with plain, so index i always describes glyph i.
            if (at == plainDefaults.size) plainDefaults = plainDefaults.copyOf(at * 2)
            plainDefaults[at] = defaultFont(style)
            plain.append(glyphChar(codepoint))
            true
        }

    /**
     * Only ASCII letters, digits and underscore count as word characters for the boundary test.
     */
    private fun wordChar(c: Char): Boolean = c == '_' || (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9')

    // one char per glyph, code points past the BMP become the replacement char
    @JvmStatic
    fun glyphChar(codepoint: Int): Char = if (Character.isBmpCodePoint(codepoint)) codepoint.toChar() else REPLACEMENT

    // the first word-bounded occurrence of name whose glyphs all use the default font, or -1
    @JvmStatic
    fun findName(
        glyphs: CharSequence,
        defaults: BooleanArray,
        name: String,
    ): Int {
        if (name.isEmpty()) return -1
        // Example: glyphs "xSteve Steve" with name "Steve": the match at 1 fails because 'x' is a
        // word char, and the match at 7 follows a space, so 7 is returned.
        var at = glyphs.indexOf(name)
        while (at >= 0) {
            val end = at + name.length
            if (allDefault(defaults, at, end) && boundary(glyphs, at - 1) && boundary(glyphs, end)) return at
            // The search restarts one past the last start, so overlapping candidates are still
            // tried.
            at = glyphs.indexOf(name, at + 1)
        }
        return -1
    }

    private fun allDefault(
        defaults: BooleanArray,
        from: Int,
        to: Int,
    ): Boolean {
        for (i in from until to) if (!defaults[i]) return false
        return true
    }

    /**
     * Positions outside the glyphs count as boundaries, so a name at either edge of the line
     * matches.
     */
    private fun boundary(
        glyphs: CharSequence,
        at: Int,
    ): Boolean = at < 0 || at >= glyphs.length || !wordChar(glyphs[at])

    // breadth-first rider walk scratch
    private val queue = ArrayList<class_1297>()

    // whether the display is the shallowest rider of the player showing its name
    private fun shallowest(
        player: class_1657,
        display: Display.TextDisplay,
        profileName: String,
    ): Boolean {
        val riders = player.method_5685()
        // Fast path for the common case of the display being the only rider.
        if (riders.size == 1 && riders[0] === display) return true
        queue.clear()
        try {
            // The direct riders form depth 1.
            queue += riders
            var head = 0
            var depth = 1
            while (head < queue.size) {
                // one level of the rider tree per pass
                var line = head
                val depthEnd = queue.size
                while (line < depthEnd) {
                    val rider = queue[line++]
                    if (rider === display) return true
                    // A different display that shows the name and is reached first, at a shallower
                    // level or earlier in the same level, takes the nameplate.
                    if (rider is Display.TextDisplay && showsName(rider, profileName)) return false
                    // Children past MAX_DEPTH are not queued, so deep trees end the walk without
                    // finding the display.
                    if (depth < MAX_DEPTH) queue += rider.method_5685()
                }
                head = line
                depth++
            }
            // Reached when the display was not found within the walk; nothing shallower shows the
            // name, so it still counts as shallowest.
            return true
        } finally {
            // Cleared in finally so the scratch queue holds no entities after an early return.
            queue.clear()
        }
    }

    // whether another visible display shows the profile name
    private fun showsName(
        other: Display.TextDisplay,
        profileName: String,
    ): Boolean {
        val state = other.method_49784() ?: return false
        // Other displays are tested at the fixed SETTLED tick, not the current partial tick.
        if (!visible(state.comp_1336().method_48889(SETTLED))) return false
        // The other display's lines are built with the splitter below, not taken from this frame's
        // render state.
        val lines = other.method_48905(splitter).comp_1247()
        return nameLine(lines, profileName) >= 0
    }

    // splits display text into lines with the client font
    private val splitter =
        Display.TextDisplay.LineSplitter { input, width ->
            val font = class_310.method_1551().field_1772
            // Each line from method_1728 is paired with its method_30880 measure, and the largest
            // measure becomes the second value of the result.
            val lines = font.method_1728(input, width)
            val result = ArrayList<Display.TextDisplay.CachedLine>(lines.size)
            var widest = 0
            for (line in lines) {
                val lineWidth = font.method_30880(line)
                widest = maxOf(widest, lineWidth)
                result += Display.TextDisplay.CachedLine(line, lineWidth)
            }
            Display.TextDisplay.CachedInfo(result, widest)
        }

    // bindings cached per display entity id
    private val bindings = LongObjectMap<DisplayTagBinding>(64)

    // opacity alpha below which a tag counts as hidden
    private const val VISIBLE_ALPHA = 26

    private const val OPAQUE_BELOW = 4

    /**
     * Partial tick used to read the opacity of other displays.
     */
    private const val SETTLED = 1f

    /**
     * Alpha handed to NameTagSupport.hide for the hidden vanilla pass under redrawn letters.
     */
    private const val HIDDEN_ALPHA = 0

    private const val RGB = 0x00FF_FFFF
    private const val OPAQUE = -0x1000000
    /**
     * Code points outside the BMP all become this one char, so each glyph stays exactly one char
     * and plain indices match glyph indices.
     */
    private const val REPLACEMENT = '\uFFFD'
}

/*
 * Stores the arguments of one DisplayLineDraw call together with the drawer itself, so the call
 * can be replayed later.
 */
/** One captured line, waiting to be drawn later. */
private class HeldDisplayLine {
    var draw: DisplayLineDraw? = null
    var text: class_5481? = null
    var x = 0f
    var y = 0f
    var dropShadow = false
    var color = 0
}
