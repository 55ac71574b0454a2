/*
 * Reads two badge images, a pin and its outline, into ARGB arrays and packs them into
 * NameplateAtlas under fixed negative ids. ensure is the entry point. It returns early once both
 * regions exist or after a failure. Otherwise it loads and caches any missing layer and puts
 * whichever region is absent. The cached texels let ensure repack after an atlas clear without
 * reading the files again, and reload drops that cache.
 */
package org.melmevik.polyplus.client.nameplate.engine

import net.minecraft.class_2960
import org.apache.logging.log4j.LogManager
import kotlin.math.max

/**
 * The badge art shown beside a nameplate: a pin and its outline, read from their PNGs.
 *
 * The art is packed into [NameplateAtlas] alongside the effect slots, under two
 * reserved negative ids, so every holder of the atlas texture can sample it.
 */
object NameplateBadgeArt {
    /** Art edge in pixels. */
    const val SIZE = 8

    /** Inset at which the outline layer sits over the base pin. */
    const val OUTLINE_INSET = 1

    /** Rendered edge of the outline: the pin plus [OUTLINE_INSET] on every side. */
    const val OUTLINE_SIZE = SIZE + OUTLINE_INSET * 2

    private const val TEXELS_PER_PIXEL = 4

    /** Minimum edge of the outline's canvas; a smaller source is centred inside it. */
    private const val OUTLINE_FRAME = 40

    /** Atlas ids for the two layers. */
    private const val ART_ID = -1
    /**
     * Both ids are keys into NameplateAtlas, so a put under the same id elsewhere would replace
     * these regions.
     */
    private const val OUTLINE_ID = -2

    private val LOGGER = LogManager.getLogger("PolyPlus/Nameplates")

    private val ART = class_2960.method_60655("polyplus", "textures/nameplate/badge.png")
    private val OUTLINE = class_2960.method_60655("polyplus", "textures/nameplate/badge_outline.png")

    private class Texels(val width: Int, val height: Int, val argb: IntArray)

    /** The two layers, read out of their source PNGs and cached. */
    private var artTexels: Texels? = null
    private var outlineTexels: Texels? = null

    /** Set once, so a missing file costs a single warning rather than one per call. */
    private var failed = false

    /** The pin's atlas rect, or null until [ensure]. */
    fun art(): IntArray? = NameplateAtlas.region(ART_ID)

    /** The outline's atlas rect, or null until [ensure]. */
    fun outline(): IntArray? = NameplateAtlas.region(OUTLINE_ID)

    /** Packs both layers into [NameplateAtlas]. Cheap once packed. */
    fun ensure() {
        if (failed) return
        // When both regions exist there is nothing to do; when only one is missing, only that one
        // is packed below.
        if (NameplateAtlas.region(ART_ID) != null && NameplateAtlas.region(OUTLINE_ID) != null) return

        // Each layer is read once and kept. The outline is padded to a 40-pixel canvas, while the
        // pin uses frame 0 and keeps its own size.
        val art = artTexels ?: load(ART, 0).also { artTexels = it }
        val outline = outlineTexels ?: load(OUTLINE, OUTLINE_FRAME).also { outlineTexels = it }

        if (art == null || outline == null) {
            // failed stays set until reload, so from then on ensure returns at once.
            failed = true
            LOGGER.warn("The nameplate badge art could not be read; badges beside nameplates are hidden")
            return
        }

        if (NameplateAtlas.region(ART_ID) == null) {
            // put's result is ignored; if the layer cannot fit, its region stays null and the next
            // ensure tries again.
            NameplateAtlas.put(ART_ID, art.width, art.height, art.argb)
        }
        if (NameplateAtlas.region(OUTLINE_ID) == null) {
            NameplateAtlas.put(OUTLINE_ID, outline.width, outline.height, outline.argb)
        }
    }

    /** Drops the cached pixels and the failure flag, so the next [ensure] reads the files again. */
    fun reload() {
        artTexels = null
        outlineTexels = null
        failed = false
    }

    private fun load(id: class_2960, frame: Int): Texels? {
        // When resource gives null, ensure turns that into the failure flag.
        val image = NameplateVanillaTextures.resource(id) ?: return null

        // Pad the image out to at least [frame] on each edge, centred.
        val w = max(image.width, frame)
        val h = max(image.height, frame)
        // Centres the source; for example, a 10×10 image in a 40 frame becomes 40×40 with its
        // top-left at (15, 15), while a source larger than the frame gets offset 0.
        val ox = (w - image.width) / 2
        val oy = (h - image.height) / 2

        // Texels outside the centred image stay 0, which is fully transparent.
        val argb = IntArray(w * h)
        val rgba = image.rgba
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                // Source bytes are row-major RGBA, four per pixel, and are repacked into one ARGB
                // int. For example, bytes 0x11, 0x22, 0x33, 0xFF give 0xFF112233.
                val i = (y * image.width + x) * 4
                val r = rgba[i].toInt() and 0xFF
                val g = rgba[i + 1].toInt() and 0xFF
                val b = rgba[i + 2].toInt() and 0xFF
                val a = rgba[i + 3].toInt() and 0xFF
                argb[(y + oy) * w + x + ox] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Texels(w, h, argb)
    }
}
