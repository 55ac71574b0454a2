/*
 * Records one engine pass into flat, reusable int arrays: rectangles in ops, textured quads in
 * images, materials with their clip and uniform words copied in, and the effect's per-letter
 * overrides. rect and image append a command and also extend the runs plan, so a consumer that
 * walks runs with runKind/runFrom/runTo replays rectangles and images in recording order. material
 * closes the open run and records the current run count, so later commands start a fresh run after
 * it. glyphRgb, shadow and outline combine the text-slot fields with the letters buffer to resolve
 * each glyph's colors. Call reset before recording a pass; every buffer grows by doubling and is
 * rewound, never shrunk.
 */
package org.melmevik.polyplus.client.nameplate.render

import org.melmevik.polyplus.client.nameplate.material.NameplatePrograms

/** The reusable buffers one engine pass draws through. */
@Suppress("MagicNumber")
class NameplateDrawList {
    /** Screen-space plate translation. */
    var plateDx = 0
    var plateDy = 0

    /** Fold the plate backing's paint behind the glyphs into this pass. */
    var ownsBackground = false

    /** What the letter walker does after each move: nothing (vanilla), step the
     *  motion, or drive the whole body itself. */
    var textMode = 0

    /** Echo the equipped text slot back as player default. */
    var restyle = false

    /**
     * OP_WORDS ints per rectangle; starts with room for 16 and doubles in rect; only the first
     * opCount entries are live, and the rest may hold stale data from earlier passes.
     */
    var ops = IntArray(16 * OP_WORDS)
        private set
    var opCount = 0
        private set

    /** Recorded textured quads: 11 ints each (layout at the image words). */
    var images = IntArray(4 * IMAGE_WORDS)
        private set
    /**
     * Number of live quads; additive and plain quads share this one array and index space.
     */
    var imageCount = 0
        private set

    /** The replay plan: `[kind, from, to]` runs in recording order, so rects
     *  and images keep their interleaving. */
    var runs = IntArray(4 * RUN_WORDS)
        private set
    var runCount = 0
        private set
    /**
     * Cleared by clearDrawing and by material, which forces the next rect or image to open a new
     * run even when its kind matches the last run's.
     */
    private var runOpen = false

    /** Effective text color after the engine's text-slot decision (`0` = none). */
    var textColor = 0
    var textShadow = 0
    /**
     * Selects how shadow treats KEEP letters; values 1 to 3 pick a branch, and any other value
     * falls to the vanilla darkened shadow.
     */
    var textShadowUse = 0
    var textOutline = 0

    /** Paint the vanilla-style shadow on untouched glyphs. */
    var baseShadow = false
    /**
     * LETTER_WORDS ints per letter, filled only by letters; entries at or past letterCount are
     * ignored by shadow and outline.
     */
    var letters = IntArray(24 * LETTER_WORDS)
        private set
    var letterCount = 0
        private set

    /** The live material list using the MATERIAL_* layout. */
    var materials = IntArray(2 * MATERIAL_WORDS)
        private set

    /** UV rectangle for each material: u0, v0, u1, v1. */
    var materialUv = FloatArray(2 * MATERIAL_UV_FLOATS)
        private set

    /** Program binding for each material. */
    var materialPrograms = arrayOfNulls<NameplatePrograms>(2)
        private set
    /**
     * Live materials; materials, materialUv and materialPrograms all share this index.
     */
    var materialCount = 0
        private set
    /**
     * Every material's uniform words packed back to back; each material's MATERIAL_UNIFORM_AT and
     * MATERIAL_UNIFORM_WORDS select its slice.
     */
    var materialWords = IntArray(256)
        private set
    private var materialWordCount = 0

    /** The materials' clip words: 4 words each, in recording order. */
    var clips = IntArray(4 * 4)
        private set
    /**
     * Counts clip words, not clips: each clip adds 4.
     */
    private var clipCount = 0
    /**
     * Up to 16 input and output RGB pairs from adjust, compared with alpha stripped.
     */
    private val colorsIn = IntArray(16)
    private val colorsOut = IntArray(16)
    private var colorCount = 0

    /** Begin a pass. The letter overrides go stale here on purpose: parts that
     *  produce no text must read vanilla, not last frame. */
    fun reset() {
        plateDx = 0
        plateDy = 0
        ownsBackground = false
        textMode = TEXT_MODE_VANILLA
        restyle = false
        // Runs last, so a reset also rewinds every buffer and text-slot field that clearDrawing
        // covers.
        clearDrawing()
    }

    /** Discard drawing from a pass that is about to be superseded, keeping
     *  the mode decided at reset. */
    fun clearDrawing() {
        // Only the counts are rewound; arrays keep their size and old contents, so readers must
        // stay below the counts.
        opCount = 0
        imageCount = 0
        runCount = 0
        runOpen = false
        // Drop the program references with the pass.
        repeat(materialCount) { materialPrograms[it] = null }
        materialCount = 0
        materialWordCount = 0
        clipCount = 0
        letterCount = 0
        colorCount = 0
        textColor = 0
        textShadow = 0
        textShadowUse = 0
        textOutline = 0
        baseShadow = false
    }

    /** Record a rectangle; degenerate or invisible spans are dropped here so
     *  the consumer never sees them. */
    fun rect(x0: Int, y0: Int, x1: Int, y1: Int, argb: Int, bandLayer: Int) {
        // Top byte zero means fully transparent: 0x00FFFFFF is dropped, while 0x01FFFFFF is kept.
        if (x1 <= x0 || y1 <= y0 || argb ushr 24 == 0) return
        val at = opCount * OP_WORDS
        // One doubling always fits the next op, because the check trips only when the array is
        // exactly full.
        if (at + OP_WORDS > ops.size) ops = ops.copyOf(ops.size * 2)
        ops[at + OP_X0] = x0
        ops[at + OP_Y0] = y0
        ops[at + OP_X1] = x1
        ops[at + OP_Y1] = y1
        ops[at + OP_ARGB] = argb
        // Keeps 16 bits: band in bits 0–7 and layer in bits 8–15, read back by band and layer.
        ops[at + OP_BAND_LAYER] = bandLayer and 0xFFFF
        // Passed before the increment, so runs hold half-open [from, to) op indices.
        extendRun(RUN_RECT, opCount)
        opCount++
    }

    /** Record a textured quad, additive or not. */
    fun image(
        x0: Int, y0: Int, x1: Int, y1: Int, argb: Int, bandLayer: Int,
        u0: Int, v0: Int, u1: Int, v1: Int, additive: Boolean,
    ) {
        // Maps the Boolean onto the flags overload; IMAGE_SOLID cannot be set through this form.
        image(x0, y0, x1, y1, argb, bandLayer, u0, v0, u1, v1, if (additive) IMAGE_ADDITIVE else 0)
    }

    /** Record a textured quad. Degenerate spans and fully transparent paints
     *  drop here. Flags [IMAGE_ADDITIVE] records the quad into an additive run.
     *
     *  @param u0 v0 u1 v1 texel rectangle. */
    fun image(
        x0: Int, y0: Int, x1: Int, y1: Int, argb: Int, bandLayer: Int,
        u0: Int, v0: Int, u1: Int, v1: Int, flags: Int,
    ) {
        if (x1 <= x0 || y1 <= y0 || argb ushr 24 == 0) return
        val at = imageCount * IMAGE_WORDS
        if (at + IMAGE_WORDS > images.size) images = images.copyOf(images.size * 2)
        images[at + OP_X0] = x0
        images[at + OP_Y0] = y0
        images[at + OP_X1] = x1
        images[at + OP_Y1] = y1
        images[at + OP_ARGB] = argb
        images[at + OP_BAND_LAYER] = bandLayer and 0xFFFF
        images[at + IMAGE_U0] = u0
        images[at + IMAGE_V0] = v0
        images[at + IMAGE_U1] = u1
        images[at + IMAGE_V1] = v1
        images[at + IMAGE_FLAGS] = flags
        // Additive quads get their own run kind but index the same images array, so a kind change
        // mid-stream splits the run.
        extendRun(if (flags and IMAGE_ADDITIVE != 0) RUN_ADDITIVE else RUN_IMAGE, imageCount)
        imageCount++
    }

    /** Extend the current run when the new command has the same kind, else
     *  open one — kinds mix freely in the stream, only neighbours fold. */
    private fun extendRun(kind: Int, index: Int) {
        // With runCount at 0 this is negative, but runOpen is false then, so runs is never read at
        // it.
        val last = (runCount - 1) * RUN_WORDS
        if (runOpen && runs[last + RUN_KIND] == kind) {
            // Example: rect, rect, image, rect records [RECT,0,2], [IMAGE,0,1], [RECT,2,3].
            runs[last + RUN_TO] = index + 1
        } else {
            val at = runCount * RUN_WORDS
            if (at + RUN_WORDS > runs.size) runs = runs.copyOf(runs.size * 2)
            runs[at + RUN_KIND] = kind
            runs[at + RUN_FROM] = index
            runs[at + RUN_TO] = index + 1
            runCount++
            runOpen = true
        }
    }

    /** The run's kind, its first command, and one past its last. */
    fun runKind(run: Int) = runs[run * RUN_WORDS + RUN_KIND]
    fun runFrom(run: Int) = runs[run * RUN_WORDS + RUN_FROM]
    fun runTo(run: Int) = runs[run * RUN_WORDS + RUN_TO]

    /** Record one live material: its box, texture rectangle and program, with
     *  its clip and uniform words copied out of [source]. */
    fun material(
        programs: NameplatePrograms,
        material: Int,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        word: Int,
        source: IntArray,
        clipsAt: Int,
        clipCount: Int,
        uniformsAt: Int,
        uniformWords: Int,
    ) {
        // Dropped when the box is degenerate, it has no uniform words, or the top byte of word is
        // zero.
        if (x1 <= x0 || y1 <= y0 || uniformWords <= 0) return
        val opacity = (word ushr 24) and 0xFF
        if (opacity == 0) return
        val index = materialCount
        // The three per-material arrays grow together so one index stays valid in all of them.
        if ((index + 1) * MATERIAL_WORDS > materials.size) {
            materials = materials.copyOf(materials.size * 2)
            materialUv = materialUv.copyOf(materialUv.size * 2)
            materialPrograms = materialPrograms.copyOf(materialPrograms.size * 2)
        }
        // this.clipCount is in words and the parameter is in clips; maxOf makes one growth enough
        // even when a large request exceeds a doubling.
        if (this.clipCount + clipCount * 4 > clips.size) {
            clips = clips.copyOf(maxOf(clips.size * 2, this.clipCount + clipCount * 4))
        }
        if (materialWordCount + uniformWords > materialWords.size) {
            materialWords = materialWords.copyOf(maxOf(materialWords.size * 2, materialWordCount + uniformWords))
        }
        val at = index * MATERIAL_WORDS
        materials[at + MATERIAL_INDEX] = material
        materials[at + MATERIAL_X0] = x0
        materials[at + MATERIAL_Y0] = y0
        materials[at + MATERIAL_X1] = x1
        materials[at + MATERIAL_Y1] = y1
        // Word layout: bits 0–15 band|layer, bit 16 mirrored, bits 24–31 opacity.
        materials[at + MATERIAL_BAND_LAYER] = word and 0xFFFF
        materials[at + MATERIAL_OPACITY] = opacity
        materials[at + MATERIAL_MIRRORED] = if (word and 0x10000 != 0) 1 else 0
        materials[at + MATERIAL_CLIP_AT] = this.clipCount
        materials[at + MATERIAL_CLIP_COUNT] = clipCount
        materials[at + MATERIAL_UNIFORM_AT] = materialWordCount
        materials[at + MATERIAL_UNIFORM_WORDS] = uniformWords
        // The run count at recording time; with runOpen cleared, the next rect or image opens run
        // number runCount instead of folding into an earlier run.
        materials[at + MATERIAL_RUN_AT] = runCount
        runOpen = false
        val uv = index * MATERIAL_UV_FLOATS
        materialUv[uv] = u0
        materialUv[uv + 1] = v0
        materialUv[uv + 2] = u1
        materialUv[uv + 3] = v1
        materialPrograms[index] = programs
        // Copies clipCount × 4 words starting at clipsAt in source.
        source.copyInto(clips, this.clipCount, clipsAt, clipsAt + clipCount * 4)
        this.clipCount += clipCount * 4
        source.copyInto(materialWords, materialWordCount, uniformsAt, uniformsAt + uniformWords)
        materialWordCount += uniformWords
        materialCount++
    }

    /**
     * field is one of the MATERIAL_* offsets, for example MATERIAL_OPACITY.
     */
    fun materialWord(material: Int, field: Int) = materials[material * MATERIAL_WORDS + field]

    /** Publish the effect's per-letter overrides; [at]/[count] index into the
     *  int buffer the source reuses (read within this call only). */
    fun letters(source: IntArray, at: Int, count: Int) {
        val words = count * LETTER_WORDS
        // Reallocated without copying, because the whole live range is overwritten on the next
        // line; it never shrinks.
        if (letters.size < words) letters = IntArray(words)
        source.copyInto(letters, startIndex = at, endIndex = at + words)
        letterCount = count
    }

    /** Store the source's color pairs for [adjusted]; copies in, so the
     *  source's buffer may be reused across draws. */
    fun adjust(input: IntArray, output: IntArray, at: Int, count: Int) {
        // Pairs past 16 are dropped silently.
        val n = minOf(count, colorsIn.size)
        for (i in 0 until n) {
            // input is read from index 0, output from at.
            colorsIn[i] = input[i] and RGB
            colorsOut[i] = output[at + i] and RGB
        }
        colorCount = n
    }

    /** The stored pair's replacement, else the color unchanged. */
    fun adjusted(rgb: Int): Int {
        val key = rgb and RGB
        // Linear scan; with duplicate inputs the first stored pair wins.
        for (i in 0 until colorCount) if (colorsIn[i] == key) return colorsOut[i]
        // Returns the masked value, so any alpha on the argument is stripped.
        return key
    }

    /** The text-slot color for one face: styled spans keep their own color;
     *  plain runs take the text color when it's set, else the vanilla color
     *  with the effect's overrides applied. */
    fun glyphRgb(styled: Boolean, rgb: Int): Int =
        if (styled || textColor == 0) adjusted(rgb) else textColor and RGB

    /** The shadow for a glyph the walker moved: a per-letter slot wins, then
     *  the text slot's policy (1 none, 2 the text shadow, 3 the text shadow
     *  only over a base shadow, otherwise vanilla's). */
    fun shadow(letter: Int, rgb: Int): Int {
        // An out-of-range letter reads as LETTER_KEEP and so follows the text-slot policy.
        val shadow = if (letter in 0 until letterCount) letters[letter * LETTER_WORDS + LETTER_SHADOW] else 0
        // Vanilla darkening masks the low two bits of each channel before quartering so no bit
        // spills into the next channel: 0xFFFFFF becomes 0xFCFCFC, then 0x3F3F3F.
        return when (shadow) {
            LETTER_OFF -> 0
            LETTER_KEEP -> when (textShadowUse) {
                1 -> 0
                // A zero text shadow means none; otherwise alpha is forced to 0xFF.
                2 -> if (textShadow != 0) textShadow or OPAQUE else 0
                3 -> if (baseShadow && textShadow != 0) textShadow or OPAQUE else 0
                else -> if (baseShadow) ((rgb and VANILLA_SHADOW_MASK) shr 2) or OPAQUE else 0
            }
            else -> shadow or OPAQUE
        }
    }

    /** The shadow for the unmoved (vanilla) glyph: vanilla's darkened color
     *  when [baseShadow] is set. */
    fun plainShadow(rgb: Int): Int =
        if (baseShadow) ((rgb and VANILLA_SHADOW_MASK) shr 2) or OPAQUE else 0

    /** Per-letter outline color for one glyph: KEEP draws the text slot's
     *  outline when it had one, OFF draws none. */
    fun outline(letter: Int): Int {
        // Like shadow, an index outside the published letters falls back to KEEP.
        val outline = if (letter in 0 until letterCount) letters[letter * LETTER_WORDS + LETTER_OUTLINE] else 0
        return when (outline) {
            LETTER_OFF -> 0
            LETTER_KEEP -> if (textOutline != 0) textOutline or OPAQUE else 0
            else -> outline or OPAQUE
        }
    }

    /**
     * Example: band|layer word 0x0302 gives band 2 and layer 3.
     */
    fun band(op: Int) = ops[op * OP_WORDS + OP_BAND_LAYER] and 0xFF
    fun layer(op: Int) = (ops[op * OP_WORDS + OP_BAND_LAYER] shr 8) and 0xFF

    companion object {
        const val TEXT_MODE_VANILLA = 0
        const val TEXT_MODE_MOTION = 1
        /**
         * textMode values; reset restores TEXT_MODE_VANILLA each pass.
         */
        const val TEXT_MODE_OWNED = 2

        /** Six ints per op: x0, y0, x1, y1 (int GUI space), argb, band|layer. */
        const val OP_WORDS = 6
        const val OP_X0 = 0
        const val OP_Y0 = 1
        const val OP_X1 = 2
        const val OP_Y1 = 3
        const val OP_ARGB = 4

        /** Band (low byte) and layer (next byte) in one word. */
        const val OP_BAND_LAYER = 5

        /** x0 y0 x1 y1 (int GUI box), argb, band|layer, u0 v0 u1 v1 texel
         *  rect, flags. */
        const val IMAGE_WORDS = 11
        const val IMAGE_U0 = 6
        const val IMAGE_V0 = 7
        const val IMAGE_U1 = 8
        const val IMAGE_V1 = 9
        const val IMAGE_FLAGS = 10

        /** The paint adds: recorded as a [RUN_ADDITIVE] run. */
        const val IMAGE_ADDITIVE = 1

        /** The quad's color ignores the alpha fade. */
        const val IMAGE_SOLID = 2

        /** The replay plan: runs of commands sharing a kind, in order. */
        const val RUN_WORDS = 3
        const val RUN_KIND = 0
        const val RUN_FROM = 1
        const val RUN_TO = 2
        const val RUN_RECT = 0
        const val RUN_IMAGE = 1
        const val RUN_ADDITIVE = 2

        /** Words per recorded material. */
        const val MATERIAL_WORDS = 13
        const val MATERIAL_INDEX = 0
        const val MATERIAL_X0 = 1
        const val MATERIAL_Y0 = 2
        const val MATERIAL_X1 = 3
        const val MATERIAL_Y1 = 4
        const val MATERIAL_BAND_LAYER = 5
        const val MATERIAL_OPACITY = 6
        const val MATERIAL_MIRRORED = 7
        const val MATERIAL_CLIP_AT = 8
        const val MATERIAL_CLIP_COUNT = 9
        const val MATERIAL_UNIFORM_AT = 10
        const val MATERIAL_UNIFORM_WORDS = 11
        const val MATERIAL_RUN_AT = 12
        const val MATERIAL_UV_FLOATS = 4

        /** Band values for the low byte of a band|layer word. */
        const val BAND_BEHIND = 0
        const val BAND_BACKGROUND = 1
        const val BAND_OVER_BACKGROUND = 2
        const val BAND_OVER_TEXT = 3
        const val BAND_BADGE = 4
        /**
         * Layers share one byte with room up to 255 in the packed word.
         */
        const val MAX_LAYER = 31

        const val NO_STYLE = -1

        /** Words per effect-published letter: screen delta, color, shadow
         *  policy, partial alpha, packed scale and rotation, outline policy. */
        const val LETTER_WORDS = 7
        const val LETTER_DX = 0
        const val LETTER_DY = 1
        const val LETTER_ARGB = 2
        const val LETTER_SHADOW = 3
        const val LETTER_OPACITY = 4
        const val LETTER_SCALE_ROT = 5
        const val LETTER_OUTLINE = 6

        /** Unset glyph policies: fall back to the text slot's treatment. */
        const val LETTER_KEEP = 0

        /** Draw the glyph with no shadow or outline. */
        const val LETTER_OFF = 1

        /** Quarter-units in one scale word: quarters, default 4 = 1.0, so
         *  `scaleQuarters / SCALE_ONE` is the factor. */
        const val SCALE_ONE = 4

        const val GLYPH_HEIGHT = 8

        private const val RGB = 0xFFFFFF
        /**
         * ORed into colors to force alpha 0xFF.
         */
        private const val OPAQUE = 0xFF000000.toInt()

        private const val VANILLA_SHADOW_MASK = 0xFCFCFC

        private const val PORTRAIT_RED = 0x01
        private const val NO_RED = 0xFF00FFFF.toInt()
        private const val SHADOW_PORTRAIT_RED_LOW = 0x04
        private const val SHADOW_PORTRAIT_RED_HIGH = 0x07
        private const val SHADOW_SAFE_RED = 0x03

        /**
         * Clears the red channel only when it equals PORTRAIT_RED exactly: 0xFF012030 becomes
         * 0xFF002030, and any other red passes unchanged.
         */
        @JvmStatic
        fun guard(argb: Int): Int = if ((argb shr 16 and 0xFF) == PORTRAIT_RED) argb and NO_RED else argb

        @JvmStatic
        fun guardShadowed(argb: Int): Int {
            // The 0xFF mask discards sign bits that the arithmetic shift brings in for opaque
            // colors.
            val red = argb shr 16 and 0xFF
            // Red 4 to 7 is replaced by SHADOW_SAFE_RED, so red 0x05 becomes 0x03; every other red
            // goes through guard.
            return if (red in SHADOW_PORTRAIT_RED_LOW..SHADOW_PORTRAIT_RED_HIGH) {
                (argb and NO_RED) or (SHADOW_SAFE_RED shl 16)
            } else guard(argb)
        }

        /** Decode [LETTER_SCALE_ROT] words: quarters in the low byte, signed
         *  degrees from bit 8 up (arithmetic shift keeps the sign); a zero
         *  scale reads as [SCALE_ONE] so a zeroed publish draws plain. */
        @JvmStatic
        fun scaleQuarters(word: Int): Int = (word and 0xFF).let { if (it == 0) SCALE_ONE else it }

        /**
         * Example: word 0xFFFFFF04 gives scale 4 quarters (1.0) and rotation -1 degree.
         */
        @JvmStatic
        fun rotationDegrees(word: Int): Int = word shr 8

        /** Scale a text alpha by a letter's partial alpha with rounding:
         *  +127 then /255 maps 0→0 and 255→255 exactly and mid values to the
         *  nearest step, so fades land where authored instead of truncating
         *  a step low. */
        @JvmStatic
        fun letterAlpha(textAlpha: Int, opacity: Int): Int =
            (textAlpha * opacity.coerceIn(0, 255) + 127) / 255

        /** An image's color: [IMAGE_SOLID] quads keep their color, others
         *  fade with [alpha]. */
        @JvmStatic
        fun imageColor(flags: Int, argb: Int, alpha: Float): Int =
            if (flags and IMAGE_SOLID != 0) argb else fade(argb, alpha)

        /** Scale an ARGB color's alpha by [alpha]; pass-through at full
         *  strength so opaque pixels keep their original channels exactly. */
        @JvmStatic
        fun fade(argb: Int, alpha: Float): Int {
            // Alpha above 1 also returns the color untouched; it is never brightened.
            if (alpha >= 1f) return argb
            // Rounds to nearest and clamps: alpha 0x80 × 0.5 + 0.5 = 64.5, which gives 64 (0x40);
            // a negative alpha clamps to 0.
            val a = ((argb ushr 24) * alpha + 0.5f).toInt().coerceIn(0, 255)
            return (a shl 24) or (argb and RGB)
        }
    }
}
