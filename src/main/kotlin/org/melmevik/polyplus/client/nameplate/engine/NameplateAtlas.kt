/*
 * Keeps a CPU-side ARGB copy of one square atlas texture and packs caller-keyed rectangles into it
 * with a shelf packer. put asks place for a slot, and place may call grow to double the edge. put
 * then copies the texels into pixels and widens the dirty box through mark. upload later writes
 * only that box into the GPU texture, and goes through create first when the edge no longer
 * matches. The shelf cursor, dirty bounds and texture state are all shared object fields, so new
 * regions only appear on the GPU after the next upload.
 */
package org.melmevik.polyplus.client.nameplate.engine

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310
import kotlin.math.max
import kotlin.math.min

/**
 * The dynamic effect atlas: a single square texture. Regions are packed left-to-right
 * along shelves, each as tall as its tallest region, and the square doubles in size
 * whenever the packing runs out of room; regions keep their position across a growth
 * because the old pixels are copied rather than repacked.
 *
 * Regions are keyed by a caller-chosen id and stay until the atlas is cleared.
 *
 * None of this is synchronised.
 */
object NameplateAtlas {
    /** Starting edge in texels; it only ever doubles. */
    private const val START_SIZE = 256

    /** The largest edge the atlas grows to. A pack that still does not fit at this edge fails. */
    private const val MAX_SIZE = 2048

    /** Gap left between neighbouring regions. */
    private const val PADDING = 1

    /** The id the atlas texture is registered under. */
    @JvmField
    val ID: class_2960 = class_2960.method_60655("polyplus", "nameplate/effects")

    /** Current edge in texels; it changes on growth. */
    @JvmStatic
    var size = START_SIZE
        private set

    /** ARGB texels, copied to the texture on upload. */
    private var pixels = IntArray(START_SIZE * START_SIZE)

    /** Packed rects, keyed by id. */
    private val regions = LongObjectMap<IntArray>()

    /**
     * Top-left corner where the next region starts: shelfX runs along the current shelf, and
     * shelfY is that shelf's top edge.
     */
    private var shelfX = 0
    private var shelfY = 0

    /** Height of the shelf currently being filled. */
    private var shelfHeight = 0

    /** Growing dirty rectangle, flushed to the GPU in one go. */
    private var dirtyX0 = Int.MAX_VALUE
    /**
     * The empty state is X0/Y0 at Int.MAX_VALUE and X1/Y1 at 0, so the first mark sets the bounds
     * outright and upload sees an empty box until something is marked; X1 and Y1 are exclusive.
     */
    private var dirtyY0 = Int.MAX_VALUE
    private var dirtyX1 = 0
    private var dirtyY1 = 0
    /**
     * Starts true so the first non-empty upload always goes through create.
     */
    private var resized = true

    private var texture: class_1043? = null

    /** Edge of the texture on the GPU, which trails [size] until the next [upload]. */
    private var textureSize = 0

    /** Forgets every packed region. The pixels stay. */
    fun clear() {
        // The cursor goes back to the origin, so later puts overwrite the old texels in place;
        // size keeps its grown value.
        regions.clear()
        shelfX = 0
        shelfY = 0
        shelfHeight = 0
    }

    /**
     * The region last packed for [id] as [x, y, w, h], or null when it was never packed.
     * A region stays valid until the atlas is cleared.
     */
    fun region(id: Int): IntArray? = regions[id.toLong()]

    /**
     * Packs [texels] (ARGB, row-major) for [id]: always the latest call wins. Returns the region,
     * or null when the input is empty or it could not fit at [MAX_SIZE].
     */
    fun put(id: Int, width: Int, height: Int, texels: IntArray): IntArray? {
        // Rejects non-positive sizes and short arrays; for example, a 3×2 region needs at least 6
        // texels.
        if (width <= 0 || height <= 0 || texels.size < width * height) return null
        val r = place(width, height) ?: return null
        val (x, y) = r
        // Each source row of width texels goes to atlas row y+row, using the current size as the
        // stride; place may have just changed that size by growing.
        for (row in 0 until height) {
            System.arraycopy(texels, row * width, pixels, (y + row) * size + x, width)
        }
        mark(x, y, x + width, y + height)
        // Putting the same id again replaces its rect; the earlier slot stays occupied until clear
        // rewinds the cursor.
        regions.set(id.toLong(), r)
        return r
    }

    /**
     * Reserves a padded slot for a [w]×[h] region and returns it as [x, y, w, h].
     * Grows the atlas until the shelf fits, or until it has reached [MAX_SIZE].
     */
    private fun place(w: Int, h: Int): IntArray? {
        while (true) {
            // The wrap runs before the fit test, so a region too wide for the rest of the shelf
            // starts a new shelf. For example, at size 256 with shelfX 200, a 100-wide region
            // moves to x 0 below.
            if (shelfX + w > size) {
                // End the shelf and start a new one below it.
                shelfY += shelfHeight + PADDING
                shelfX = 0
                shelfHeight = 0
            }
            // The w <= size test covers a region wider than the whole atlas, which can only fit
            // after growing; a 300-wide region at size 256 grows the atlas to 512 first.
            if (w <= size && shelfY + h <= size) {
                val region = intArrayOf(shelfX, shelfY, w, h)
                // Leaves PADDING texels after each region, and the shelf's height becomes its
                // tallest member's.
                shelfX += w + PADDING
                shelfHeight = max(shelfHeight, h)
                return region
            }

            // Growth stops at MAX_SIZE, three doublings from 256, so the loop always ends.
            if (size >= MAX_SIZE) return null
            grow()
        }
    }

    /** Doubles the atlas, copying the packed pixels so regions keep their coordinates. */
    private fun grow() {
        val old = pixels
        val oldSize = size
        // Old rows are copied from the old stride into the new stride, so every texel keeps its
        // (x, y) and existing rects stay valid.
        size *= 2
        pixels = IntArray(size * size)
        for (row in 0 until oldSize) {
            System.arraycopy(old, row * oldSize, pixels, row * size, oldSize)
        }
        resized = true
        mark(0, 0, size, size) // The whole grown atlas needs rewriting.
    }

    /**
     * Widens the dirty box to cover [x0, x1) × [y0, y1); the box never shrinks until upload resets
     * it.
     */
    private fun mark(x0: Int, y0: Int, x1: Int, y1: Int) {
        dirtyX0 = min(dirtyX0, x0)
        dirtyY0 = min(dirtyY0, y0)
        dirtyX1 = max(dirtyX1, x1)
        dirtyY1 = max(dirtyY1, y1)
    }

    /** Flushes newly packed regions to the GPU. Cheap when nothing changed. */
    fun upload() {
        // Nothing has been marked since the last upload, so there is nothing to write.
        if (dirtyX1 <= dirtyX0 || dirtyY1 <= dirtyY0) return

        // The existing texture is reused only when its edge still matches size; after a growth or
        // reset, create makes one at the current edge.
        val target = if (resized || textureSize != size) null else texture
        // create marks the whole atlas dirty, so in that case write copies every texel.
        val tex = target ?: create()
        write(tex)
        tex.method_4524()
        // The reset happens only after the write, so the full-atlas mark made inside create is
        // written first.
        dirtyX0 = Int.MAX_VALUE
        dirtyY0 = Int.MAX_VALUE
        dirtyX1 = 0
        dirtyY1 = 0
    }

    /**
     * Allocates the texture at the current size and binds it under [ID], replacing —
     * and releasing — whatever was bound before.
     */
    private fun create(): class_1043 {
        val manager = class_310.method_1551().method_1531()
        if (texture != null) manager.method_4615(ID)

        val tex = class_1043({ ID.toString() }, class_1011(size, size, true))
        manager.method_4616(ID, tex)

        texture = tex
        textureSize = size
        // The texture now matches size, so later uploads can reuse it until the next grow or
        // reset.
        resized = false
        // The new texture is blank, so the whole atlas needs to be written to it.
        mark(0, 0, size, size)
        return tex
    }

    private fun write(tex: class_1043) {
        val image = tex.method_4525() ?: return
        // Copies the dirty box texel by texel, reading pixels at stride size; nothing is written
        // when method_4525 gives null.
        for (y in dirtyY0 until dirtyY1) {
            val row = y * size
            for (x in dirtyX0 until dirtyX1) {
                image.method_61941(x, y, pixels[row + x])
            }
        }
    }

    /**
     * Swaps the lowest and third bytes and keeps the other two; for example, 0xFF112233 becomes
     * 0xFF332211.
     */
    private fun abgr(argb: Int): Int =
        (argb and 0xFF00FF.inv()) or
            ((argb shr 16) and 0xFF) or ((argb and 0xFF) shl 16)

    /**
     * Does what clear does and also unregisters the texture, so the next non-empty upload builds a
     * new one; pixels and size are kept.
     */
    fun reset() {
        clear()
        val manager = class_310.method_1551().method_1531()
        if (texture != null) manager.method_4615(ID)
        texture = null
        textureSize = 0
        resized = true
    }
}
