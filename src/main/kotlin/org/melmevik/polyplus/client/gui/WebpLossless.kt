/*
 * Decodes a lossless VP8L bitstream into a flat row-major array of ARGB pixels. decode checks the
 * header and hands one BitReader to decodeImage, which reads the transforms, color cache size,
 * optional entropy image and prefix code groups, then calls decodePixels and undoes the transforms
 * in reverse order. Transform data, the palette and the entropy image are sub-images read by
 * recursive decodeImage calls on that same reader, so all reads must happen in stream order.
 * HuffmanCode turns the code lengths from readCode into canonical prefix codes, and the pixel
 * helpers near the end rebuild colors, mostly in place.
 */
package org.melmevik.polyplus.client.gui

import kotlin.math.abs

object WebpLossless {
    /**
     * The first header byte must equal this value, or decode rejects the stream.
     */
    private const val SIGNATURE = 0x2f

    /**
     * Green codes 0..255 are literals, 256..279 are length prefixes, and anything from 280 up
     * indexes the color cache, so the first code of each group has 280 symbols plus the cache
     * size.
     */
    private const val NUM_LITERAL_CODES = 256
    private const val NUM_LENGTH_CODES = 24
    private const val NUM_DISTANCE_CODES = 40
    private const val CODE_LENGTH_CODES = 19

    /**
     * Two-bit transform type ids as read in decodeImage; any value other than the first three is
     * treated as color indexing.
     */
    private const val PREDICTOR = 0
    private const val CROSS_COLOR = 1
    private const val SUBTRACT_GREEN = 2
    private const val COLOR_INDEXING = 3

    /**
     * Fully opaque black, used as the prediction for the first pixel and for predictor modes 0 and
     * 14-15.
     */
    private const val OPAQUE_BLACK = 0xff shl 24

    // Order that code-length code lengths are transmitted in.
    private val CODE_LENGTH_ORDER = intArrayOf(
        17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
    )

    // Plane-code to (dx, dy) distance mapping for the first 120 distance codes.
    private val CODE_TO_PLANE = intArrayOf(
        0x18, 0x07, 0x17, 0x19, 0x28, 0x06, 0x27, 0x29, 0x16, 0x1a,
        0x26, 0x2a, 0x38, 0x05, 0x37, 0x39, 0x15, 0x1b, 0x36, 0x3a,
        0x25, 0x2b, 0x48, 0x04, 0x47, 0x49, 0x14, 0x1c, 0x35, 0x3b,
        0x46, 0x4a, 0x24, 0x2c, 0x58, 0x45, 0x4b, 0x34, 0x3c, 0x03,
        0x57, 0x59, 0x13, 0x1d, 0x56, 0x5a, 0x23, 0x2d, 0x44, 0x4c,
        0x55, 0x5b, 0x33, 0x3d, 0x68, 0x02, 0x67, 0x69, 0x12, 0x1e,
        0x66, 0x6a, 0x22, 0x2e, 0x54, 0x5c, 0x43, 0x4d, 0x65, 0x6b,
        0x32, 0x3e, 0x78, 0x01, 0x77, 0x79, 0x53, 0x5d, 0x11, 0x1f,
        0x64, 0x6c, 0x42, 0x4e, 0x76, 0x7a, 0x21, 0x2f, 0x75, 0x7b,
        0x31, 0x3f, 0x63, 0x6d, 0x52, 0x5e, 0x00, 0x74, 0x7c, 0x41,
        0x4f, 0x10, 0x20, 0x62, 0x6e, 0x30, 0x73, 0x7d, 0x51, 0x5f,
        0x40, 0x72, 0x7e, 0x61, 0x6f, 0x50, 0x71, 0x7f, 0x60, 0x70,
    )

    /**
     * width is the row width in effect when the transform was read, which differs from the image
     * width once color indexing has narrowed it; bits and data stay unset for subtract-green.
     */
    private class Transform(val type: Int, val width: Int, val bits: Int = 0, val data: IntArray? = null)

    /**
     * Canonical prefix code built from per-symbol lengths (0 means unused, at most 15). With
     * lengths A=1, B=2, C=2 the codes are A=0, B=10, C=11.
     */
    private class HuffmanCode(lengths: IntArray) {
        companion object {
            /**
             * Codes up to this many bits are resolved with one table lookup, longer ones fall back
             * to bit-by-bit decoding.
             */
            const val FAST_BITS = 8
        }

        // Symbol returned without reading any bits when at most one symbol is used, else -1.
        private val single: Int

        // Canonical code tables.
        private val counts = IntArray(16)
        // Smallest code value of each length and the position in syms of its first symbol; syms
        // lists symbols sorted by length, then by symbol value.
        private val firstCode = IntArray(16)
        private val firstIndex = IntArray(16)
        private val syms: IntArray

        // Index is the next FAST_BITS of the stream, reversed:
        // low 4 bits length, high bits symbol. -1 if longer than FAST_BITS.
        private val fast = IntArray(1 shl FAST_BITS) { -1 }

        // With one symbol or none, single holds that symbol (0 when none) and read consumes no
        // bits.
        init {
            var last = 0
            var used = 0
            for (s in lengths.indices) {
                val length = lengths[s]
                if (length > 0) {
                    require(length <= 15) { "code too long" }
                    counts[length]++
                    last = s
                    used++
                }
            }

            single = if (used > 1) -1 else last
            syms = IntArray(used)

            var code = 0
            var index = 0

            // Canonical assignment: each length's first code follows the last code of the previous
            // length, shifted left. For A=1, B=2, C=2, firstCode[1]=0 and firstCode[2]=(0+1) shl
            // 1=2.
            for (length in 1..15) {
                firstCode[length] = code
                firstIndex[length] = index
                code = (code + counts[length]) shl 1
                index += counts[length]
            }

            // Working copies, so firstCode and firstIndex stay intact for the slow path in read.
            val nextIndex = firstIndex.copyOf()
            val nextCode = firstCode.copyOf()

            for (i in lengths.indices) {
                val length = lengths[i]
                if (length == 0) continue

                syms[nextIndex[length]++] = i

                val codeValue = nextCode[length]
                nextCode[length]++

                if (length <= FAST_BITS) {
                    // Fill all 8-bit indices whose low `length` bits match.
                    val reversed = Integer.reverse(codeValue) ushr (32 - length)
                    val step = 1 shl length
                    var fillCode = reversed
                    while (fillCode < 1 shl FAST_BITS) {
                        // The length is at most 8 here, so the low 4 bits hold it without touching
                        // the symbol.
                        fast[fillCode] = (i shl 4) or length
                        fillCode += step
                    }
                }
            }
        }

        fun read(reader: BitReader): Int {
            if (single >= 0) return single

            // Fast path: peek FAST_BITS and look up symbol+length directly.
            val entry = fast[reader.peek(FAST_BITS)]
            // A negative entry means the next 8 bits start a longer code, so the slow path rereads
            // from the same position.
            if (entry >= 0) {
                reader.skip(entry and 0xf)
                return entry shr 4
            }

            // Slow path: decode MSB-first canonical code bit by bit.
            var code = 0

            // Appending one bit per step rebuilds the code in its transmitted order; a code of
            // length n is valid when it falls in that length's range of counts[n] values from
            // firstCode[n].
            for (length in 1..15) {
                code = (code shl 1) or reader.read(1)
                val offset = code - firstCode[length]
                if (offset in 0 until counts[length]) {
                    return syms[firstIndex[length] + offset]
                }
            }

            // No length matched, which happens for bit patterns the lengths never assigned.
            error("invalid prefix code")
        }
    }

    // LSB-first bit reader over a bounded region, loads a byte at a time into a 64-bit buffer.
    private class BitReader(private val bytes: ByteArray, private var pos: Int, private val end: Int) {
        /**
         * Holds count pending bits, with the next stream bit in bit 0.
         */
        private var buffer = 0L
        private var count = 0

        /**
         * Tops up to at least 57 bits; past end it shifts in zeros while pos keeps advancing, so
         * peeks near the end of the data still work.
         */
        private fun fill() {
            while (count <= 56) {
                val byteValue = if (pos < end) bytes[pos].toLong() and 0xff else 0L
                pos++

                buffer = buffer or (byteValue shl count)
                count += 8
            }
        }

        /**
         * Returns the next bits without consuming them; bits must stay small enough that a refill
         * can supply them.
         */
        fun peek(bits: Int): Int {
            if (count < bits) fill()
            return (buffer and ((1L shl bits) - 1)).toInt()
        }

        /**
         * pos minus the whole bytes still buffered is the number of bytes really consumed, which
         * may go at most 8 past end before the stream counts as truncated.
         */
        fun skip(bits: Int) {
            if (count < bits) fill()
            buffer = buffer ushr bits
            count -= bits

            // Allow one word of overread for the peek-ahead refill, but no more.
            require(pos - (count shr 3) <= end + 8) { "truncated VP8L stream" }
        }

        fun read(bits: Int): Int {
            // Zero-width fields yield 0 without touching the buffer.
            if (bits == 0) return 0
            val result = peek(bits)
            skip(bits)
            return result
        }
    }

    /**
     * Decodes the VP8L data in bytes[offset, offset+length) into an image of the size given in its
     * header.
     */
    fun decode(bytes: ByteArray, offset: Int, length: Int): WebpLosslessImage {
        val reader = BitReader(bytes, offset, offset + length)

        require(reader.read(8) == SIGNATURE) { "not a VP8L stream" }
        // Width and height are stored minus one in 14 bits each, giving 1..16384.
        val width = reader.read(14) + 1
        val height = reader.read(14) + 1

        // Read only to advance past it; the pixel alpha comes from the decoded data.
        reader.read(1) // alpha hint
        require(reader.read(3) == 0) { "unknown VP8L version" }

        return WebpLosslessImage(width, height, decodeImage(reader, width, height, topLevel = true))
    }

    // Size divided by 2^bits, rounded up.
    private fun subSize(size: Int, bits: Int) = (size + (1 shl bits) - 1) shr bits

    /**
     * Reads one prefix code over symbols 0 until alphabetSize, either in the short form of one or
     * two explicit symbols or as code lengths compressed with their own prefix code.
     */
    private fun readCode(reader: BitReader, alphabetSize: Int): HuffmanCode {
        val lengths = IntArray(alphabetSize)

        if (reader.read(1) == 1) {
            // Simple code length code: 1-2 symbols, 1 bit each.
            val symbols = reader.read(1) + 1

            // The first symbol takes 1 or 8 bits, chosen by a flag, so it can only be 0 or 1 in
            // the 1-bit form.
            val first = reader.read(if (reader.read(1) == 1) 8 else 1)
            require(first < alphabetSize) { "bad simple code" }
            lengths[first] = 1

            // Two symbols of length 1 give a one-bit code; if both name the same symbol only one
            // is used and read consumes no bits.
            if (symbols == 2) {
                val second = reader.read(8)
                require(second < alphabetSize) { "bad simple code" }
                lengths[second] = 1
            }

            return HuffmanCode(lengths)
        }

        // Normal code: a code-length code over symbols 0..18 (0-15 literal lengths,
        // 16 repeats the previous nonzero length, 17 and 18 repeat zero).
        val clLengths = IntArray(CODE_LENGTH_CODES)
        // Between 4 and 19 lengths are sent in CODE_LENGTH_ORDER; those not sent stay 0.
        val numClLengths = reader.read(4) + 4

        for (i in 0 until numClLengths) {
            clLengths[CODE_LENGTH_ORDER[i]] = reader.read(3)
        }

        val clCode = HuffmanCode(clLengths)
        var maxSymbols = alphabetSize

        if (reader.read(1) == 1) {
            // Optional limit on how many code-length symbols are read.
            val countBits = 2 + 2 * reader.read(3)
            maxSymbols = 2 + reader.read(countBits)

            require(maxSymbols <= alphabetSize) { "bad code length count" }
        }

        var symbol = 0
        // A repeat code 16 before any nonzero length repeats length 8.
        var prevLength = 8

        // Each code-length symbol counts once against maxSymbols, including repeat codes that fill
        // several entries; symbols left unfilled keep length 0.
        while (symbol < alphabetSize && maxSymbols-- != 0) {
            val code = clCode.read(reader)

            if (code < 16) {
                lengths[symbol++] = code

                if (code != 0) prevLength = code
            } else {
                val repeats: Int
                val length: Int

                when (code) {
                    16 -> {
                        length = prevLength
                        // Code 16 repeats 3-6 times, 17 gives 3-10 zeros and 18 gives 11-138
                        // zeros.
                        repeats = 3 + reader.read(2)
                    }

                    17 -> {
                        length = 0
                        repeats = 3 + reader.read(3)
                    }

                    else -> { // 18, long zero runs
                        length = 0
                        repeats = 11 + reader.read(7)
                    }
                }

                // A run must not reach past the end of the alphabet.
                require(symbol + repeats <= alphabetSize) { "code lengths overflow" }

                repeat(repeats) { lengths[symbol++] = length }
            }
        }

        return HuffmanCode(lengths)
    }

    /**
     * Decodes one image of the given size; with topLevel false it is a sub-image with no
     * transforms and no entropy image.
     */
    private fun decodeImage(reader: BitReader, width: Int, height: Int, topLevel: Boolean): IntArray {
        val transforms = ArrayList<Transform>()
        var transformWidth = width

        // Transforms are only read at the top level.
        if (topLevel) {
            while (reader.read(1) == 1) {
                when (val type = reader.read(2)) {
                    PREDICTOR, CROSS_COLOR -> {
                        val bits = reader.read(3) + 2
                        // One predictor mode or cross-color element per square of 2^bits pixels;
                        // bits is 2..9.
                        val data = decodeImage(reader, subSize(transformWidth, bits), subSize(height, bits), topLevel = false)
                        transforms += Transform(type, transformWidth, bits, data)
                    }

                    SUBTRACT_GREEN -> transforms += Transform(type, transformWidth)
                    else -> {
                        // The palette holds 1..256 colors, stored as a one-row sub-image.
                        val numColors = reader.read(8) + 1
                        val palette = decodeImage(reader, numColors, 1, topLevel = false)

                        // Delta-coded with ARGB add.
                        for (i in 1 until numColors) {
                            palette[i] = addPixels(palette[i], palette[i - 1])
                        }

                        // Sub-width bits 3/2/1/0 for up to 2/4/16/256 colours.
                        val bits = when {
                            numColors <= 2 -> 3
                            numColors <= 4 -> 2
                            numColors <= 16 -> 1
                            else -> 0
                        }

                        transforms += Transform(type, transformWidth, bits, palette)
                        // Transforms read later and the pixel data itself use the narrowed width.
                        transformWidth = subSize(transformWidth, bits)
                    }
                }
            }
        }

        val colorCacheBits = if (reader.read(1) == 1) {
            // A cache of 2^1..2^11 colors; 0 here means no cache.
            reader.read(4).also { require(it in 1..11) { "bad color cache size" } }
        } else 0

        // Entropy image: group index in bits 8-23. Only the top-level image has one.
        var metaCodes: IntArray? = null
        var numGroups = 1
        var metaBits = 0

        if (topLevel && reader.read(1) == 1) {
            metaBits = reader.read(3) + 2
            // Each pixel of the entropy image selects the code group for one square of 2^metaBits
            // pixels, and the largest group index seen sets how many groups are read.
            metaCodes = decodeImage(reader, subSize(transformWidth, metaBits), subSize(height, metaBits), topLevel = false).also {
                for (i in it.indices) {
                    it[i] = (it[i] shr 8) and 0xffff
                    numGroups = maxOf(numGroups, it[i] + 1)
                }
            }
        }

        // Each group: green and length codes share extended alphabet, with optional color cache.
        val colorCacheSize = if (colorCacheBits > 0) 1 shl colorCacheBits else 0
        // Five codes per group in stream order: green/length/cache, red, blue, alpha, then
        // distance.
        val groups = Array(numGroups) {
            arrayOf(
                readCode(reader, NUM_LITERAL_CODES + NUM_LENGTH_CODES + colorCacheSize),
                readCode(reader, NUM_LITERAL_CODES),
                readCode(reader, NUM_LITERAL_CODES),
                readCode(reader, NUM_LITERAL_CODES),
                readCode(reader, NUM_DISTANCE_CODES),
            )
        }

        // Pixels are decoded at the packed width; color indexing expands them back at the end.
        var pixels = decodePixels(reader, transformWidth, height, groups, metaCodes, metaBits, colorCacheBits)

        // Undo the transforms in reverse order.
        for (transform in transforms.reversed()) {
            pixels = when (transform.type) {
                PREDICTOR -> invertPredictor(pixels, transform.width, height, transform.bits, transform.data!!)
                CROSS_COLOR -> invertCrossColor(pixels, transform.width, height, transform.bits, transform.data!!)
                // Adds green back into red and blue modulo 256, leaving alpha and green unchanged.
                SUBTRACT_GREEN -> {
                    for (i in pixels.indices) {
                        val p = pixels[i]
                        val g = (p shr 8) and 0xff
                        val r = (((p shr 16) and 0xff) + g) and 0xff
                        val b = ((p and 0xff) + g) and 0xff

                        pixels[i] = (p and (0xff00ff).inv()) or (r shl 16) or b
                    }
                    pixels
                }

                else -> invertColorIndexing(pixels, transform.width, height, transform.bits, transform.data!!)
            }
        }

        return pixels
    }

    /**
     * Decodes width * height pixels as literals, backward copies or color cache lookups, choosing
     * the code group per pixel from metaCodes when present.
     */
    private fun decodePixels(
        reader: BitReader,
        width: Int,
        height: Int,
        groups: Array<Array<HuffmanCode>>,
        metaCodes: IntArray?,
        metaBits: Int,
        colorCacheBits: Int,
    ): IntArray {
        val pixels = IntArray(width * height)
        val colorCache = if (colorCacheBits > 0) IntArray(1 shl colorCacheBits) else null
        // The cache index is the top colorCacheBits bits of the hashed color.
        val cacheShift = 32 - colorCacheBits

        var i = 0
        // Pixels before this index are already in the color cache.
        var cached = 0

        while (i < pixels.size) {
            val group = if (metaCodes == null) {
                groups[0]
            } else {
                // The group comes from the entropy-image tile covering pixel (x, y): tile row y
                // shr metaBits times the tile row width, plus x shr metaBits.
                groups[metaCodes[(i / width shr metaBits) * subSize(width, metaBits) + (i % width shr metaBits)]]
            }

            val code = group[0].read(reader)

            when {
                code < NUM_LITERAL_CODES -> {
                    val green = code
                    val red = group[1].read(reader)
                    val blue = group[2].read(reader)
                    val alpha = group[3].read(reader)
                    pixels[i++] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
                }

                code < NUM_LITERAL_CODES + NUM_LENGTH_CODES -> {
                    // Length prefix codes 0..23 come from the green code minus 256; the distance
                    // prefix uses the group's fifth code.
                    val length = prefixValue(reader, code - NUM_LITERAL_CODES)
                    val distCode = prefixValue(reader, group[4].read(reader))

                    // Distance codes 1..120 map to 2D neighbourhood offsets, larger ones to code - 120.
                    val distance = if (distCode > 120) {
                        // Distance codes above 120 are plain pixel distances, so code 130 means 10
                        // pixels back.
                        distCode - 120
                    } else {
                        val plane = CODE_TO_PLANE[distCode - 1]
                        // The high nibble of the table value counts rows up and 8 minus the low
                        // nibble columns left; results below 1 become 1.
                        val d = (plane shr 4) * width + 8 - (plane and 0xf)
                        if (d < 1) 1 else d
                    }

                    require(distance <= i && i + length <= pixels.size) { "backward reference out of bounds" }

                    // Copying one pixel at a time lets a copy overlap its own output: distance 1
                    // with length 5 repeats the previous pixel five times.
                    repeat(length) {
                        pixels[i] = pixels[i - distance]
                        i++
                    }
                }

                else -> {
                    require(colorCache != null) { "color cache used without one" }

                    // The cache must hold every pixel before i before it is read.
                    while (cached < i) {
                        insert(colorCache, cacheShift, pixels[cached++])
                    }

                    // The alphabet size limits code to 280 + cache size - 1, so the index stays
                    // inside the cache; slots never written hold 0.
                    pixels[i++] = colorCache[code - NUM_LITERAL_CODES - NUM_LENGTH_CODES]
                }
            }

            if (colorCache != null) {
                // Every decoded pixel goes into the cache.
                while (cached < i) {
                    insert(colorCache, cacheShift, pixels[cached++])
                }
            }
        }

        return pixels
    }

    // Color cache insertion with multiplicative hash.
    private fun insert(cache: IntArray, shift: Int, argb: Int) {
        // The product wraps to 32 bits and ushr keeps its top bits as the slot index, so a later
        // color with the same slot overwrites the earlier one.
        cache[(0x1e35a7bd * argb) ushr shift] = argb
    }

    // Value of a length or distance prefix code, reading its extra bits.
    private fun prefixValue(reader: BitReader, code: Int): Int {
        if (code < 4) return code + 1
        val extraBits = (code - 2) shr 1
        val offset = (2 + (code and 1)) shl extraBits
        return offset + reader.read(extraBits) + 1
    }

    /**
     * Alpha/green and red/blue are added as two separate lane pairs; each carry lands in the
     * masked-out byte between them, or past bit 31, and is dropped.
     */
    private fun addPixels(a: Int, b: Int): Int {
        // Wrapping in every channel, no carry between channels.
        return (((a and 0xff00ff.inv()) + (b and 0xff00ff.inv())) and (0xff00ff.inv())) or ((a and 0xff00ff) + (b and 0xff00ff) and 0xff00ff)
    }

    /**
     * Per-channel floor of (a + b) / 2 with no carry between bytes: channels 3 and 6 give 4.
     */
    private fun average(a: Int, b: Int) = (((a xor b) and 0xfefefefe.toInt()) ushr 1) + (a and b)

    private fun channel(p: Int, shift: Int) = (p ushr shift) and 0xff

    /**
     * toLeft is the estimate's distance from left, which reduces to the sum of |top - topLeft|
     * over all four channels; toTop likewise. Ties pick top.
     */
    private fun select(left: Int, top: Int, topLeft: Int): Int {
        // Whichever of left and top is closer to the estimate left + top - topLeft
        var toLeft = 0
        var toTop = 0
        for (shift in 0..24 step 8) {
            toLeft += abs(channel(top, shift) - channel(topLeft, shift))
            toTop += abs(channel(left, shift) - channel(topLeft, shift))
        }

        return if (toLeft < toTop) left else top
    }

    /**
     * Each of the four channels is computed separately and clamped to 0..255.
     */
    private fun clampAddSubtractFull(a: Int, b: Int, c: Int): Int {
        // clamp(a + b - c)
        var result = 0
        for (shift in 0..24 step 8) {
            result = result or ((channel(a, shift) + channel(b, shift) - channel(c, shift)).coerceIn(0..255) shl shift)
        }
        return result
    }

    /**
     * Integer division truncates toward zero: a=10, b=13 gives 10 + (-3)/2 = 9.
     */
    private fun clampAddSubtractHalf(a: Int, b: Int): Int {
        // clamp(a + (a - b) / 2)
        var result = 0
        for (shift in 0..24 step 8) {
            val ca = channel(a, shift)
            result = result or ((ca + (ca - channel(b, shift)) / 2).coerceIn(0..255) shl shift)
        }
        return result
    }

    /**
     * Restores pixels in place in raster order, so left, top and top-left neighbours are already
     * final when a pixel is predicted.
     */
    private fun invertPredictor(pixels: IntArray, width: Int, height: Int, bits: Int, modes: IntArray): IntArray {
        val out = pixels
        val modeWidth = subSize(width, bits)

        // Top-left pixel is predicted from opaque black, the rest of the top row from the left.
        out[0] = addPixels(out[0], OPAQUE_BLACK)
        for (x in 1 until width) {
            out[x] = addPixels(out[x], out[x - 1])
        }

        for (y in 1 until height) {
            val row = y * width
            // Leftmost column is predicted from the top.
            out[row] = addPixels(out[row], out[row - width])

            for (x in 1 until width) {
                val i = row + x
                // The mode is the low 4 bits of the green byte of this pixel's tile; modes 14 and
                // 15 fall to the else branch.
                val mode = (modes[(y shr bits) * modeWidth + (x shr bits)] shr 8) and 0xf

                val left = out[i - 1]
                val top = out[i - width]
                // For the last column this lands on the first pixel of the current row, which is
                // already restored.
                val topRight = out[i - width + 1]
                val topLeft = out[i - width - 1]

                val predicted = when (mode) {
                    0 -> OPAQUE_BLACK
                    1 -> left
                    2 -> top
                    3 -> topRight
                    4 -> topLeft
                    5 -> average(average(left, topRight), top)
                    6 -> average(left, topLeft)
                    7 -> average(left, top)
                    8 -> average(topLeft, top)
                    9 -> average(top, topRight)
                    10 -> average(average(left, topLeft), average(top, topRight))
                    11 -> select(left, top, topLeft)
                    12 -> clampAddSubtractFull(left, top, topLeft)
                    13 -> clampAddSubtractHalf(average(left, top), topLeft)

                    else -> OPAQUE_BLACK
                }

                out[i] = addPixels(out[i], predicted)
            }
        }

        return out
    }

    /**
     * Reverses the color decorrelation in place; each tile's element packs three signed
     * multipliers in its blue, green and red bytes.
     */
    private fun invertCrossColor(pixels: IntArray, width: Int, height: Int, bits: Int, elements: IntArray): IntArray {
        val out = pixels
        val modeWidth = subSize(width, bits)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val e = elements[(y shr bits) * modeWidth + (x shr bits)]

                // Multipliers and channels are signed 8-bit.
                val greenToRed = (e and 0xff).toByte().toInt()
                val greenToBlue = (e shr 8 and 0xff).toByte().toInt()
                val redToBlue = (e shr 16 and 0xff).toByte().toInt()

                val i = y * width + x
                val p = out[i]
                val green = (p shr 8 and 0xff).toByte().toInt()

                // Each delta is multiplier times green, arithmetically shifted right by 5:
                // multiplier 32 with green 4 adds 4 to red.
                val r = (((p shr 16) and 0xff) + ((greenToRed * green) shr 5)) and 0xff
                // Blue uses the already restored red, so red must be computed first.
                val b = ((p and 0xff) + ((greenToBlue * green) shr 5) + ((redToBlue * r.toByte().toInt()) shr 5)) and 0xff

                out[i] = (p and (0xff00ff).inv()) or (r shl 16) or b
            }
        }

        return out
    }

    /**
     * Expands packed palette indices into full-width colors in a new array. With bits 2, x=5 reads
     * packed column 1 and shifts the green byte right by 2, then masks with 3; lower x sit in
     * lower bits.
     */
    private fun invertColorIndexing(packed: IntArray, width: Int, height: Int, bits: Int, table: IntArray): IntArray {
        val packedWidth = subSize(width, bits)
        val out = IntArray(width * height)

        val bitsPerPixel = 8 shr bits
        val valuesPerByte = 1 shl bits
        val mask = (1 shl bitsPerPixel) - 1

        for (y in 0 until height) {
            for (x in 0 until width) {
                val byte = (packed[y * packedWidth + (x shr bits)] shr 8) and 0xff
                val index = (byte shr ((x % valuesPerByte) * bitsPerPixel)) and mask

                // Indices past the end of the palette become transparent black (0).
                val color = if (index < table.size) table[index] else 0

                out[y * width + x] = color
            }
        }

        return out
    }
}
