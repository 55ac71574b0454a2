/*
 * Resolves texture names to vanilla resource locations, reads their bytes through the client's
 * resource manager and decodes them into tightly packed RGBA8 images. load chains location, read
 * and decode, and a failure at any step yields null rather than an exception. Nothing is cached,
 * so every call reads and decodes the resource again.
 */
package org.melmevik.polyplus.client.nameplate.engine

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import net.minecraft.class_2960
import net.minecraft.class_310

/**
 * Decodes vanilla textures into RGBA8 images for the nameplate engine.
 */
object NameplateVanillaTextures {
    /** A decoded RGBA8 image. */
    class Image(val width: Int, val height: Int, val rgba: ByteArray)

    /**
     * These short names are checked before block-path parsing, so they always take precedence over
     * the generic rule.
     */
    private val paths = mapOf(
        "beacon_beam" to "textures/entity/beacon_beam.png",
        "end_portal" to "textures/entity/end_portal.png",
        "end_sky" to "textures/environment/end_sky.png",
        "creeper_armor" to "textures/entity/creeper/creeper_armor.png",
        "glint" to "textures/misc/enchanted_glint_item.png",
        "breeze_wind" to "textures/entity/breeze/breeze_wind.png",
    )

    private const val BLOCK_PREFIX = "block/"

    /**
     * Loads `name` or returns null when the texture is missing or undecodable.
     * A known short name maps to its fixed vanilla path; otherwise `[namespace:]block/X`
     * resolves to `textures/block/X.png`, in the minecraft namespace when none is given.
     */
    fun load(name: String): Image? {
        val location = location(name) ?: return null
        val bytes = read(location) ?: return null
        // Only names with an explicit namespace may be cut as animated strips; short names and
        // bare block/ paths keep their full height.
        return decode(bytes, animatedStrip = name.contains(':'))
    }

    /** Loads an explicit `textures/...png` resource. */
    fun resource(location: class_2960): Image? {
        val bytes = read(location) ?: return null
        return decode(bytes, animatedStrip = false)
    }

    fun location(name: String): class_2960? {
        paths[name]?.let { return class_2960.method_60655("minecraft", it) }
        val split = name.indexOf(':')
        val namespace = if (split < 0) "minecraft" else name.substring(0, split)
        val path = if (split < 0) name else name.substring(split + 1)
        // Example: "mod:block/stone" resolves to mod:textures/block/stone.png, while "stone" or
        // "item/x" return null.
        if (!path.startsWith(BLOCK_PREFIX)) return null
        return class_2960.method_60655(namespace, "textures/$path.png")
    }

    private fun read(location: class_2960): ByteArray? = runCatching {
        // A missing resource becomes null through orElse, use closes the stream, and runCatching
        // swallows any thrown error.
        class_310.method_1551().method_1478().method_14486(location).orElse(null)?.method_14482()?.use { it.readAllBytes() }
    }.getOrNull()

    // An animated strip is square frames stacked vertically: only the first frame is kept.
    private fun decode(bytes: ByteArray, animatedStrip: Boolean): Image? {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        val width = image.width
        // A 16x64 strip keeps only its top 16x16 frame, while a 16x40 image is not a whole
        // multiple and keeps its full height.
        val height = if (animatedStrip && image.height > width && image.height % width == 0) width else image.height
        val rgba = ByteArray(width * height * 4)
        var at = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                // getRGB packs ARGB, so 0x80FF2010 is written as the bytes FF, 20, 10, 80 in R, G,
                // B, A order.
                val argb = image.getRGB(x, y)
                rgba[at++] = (argb shr 16).toByte()
                rgba[at++] = (argb shr 8).toByte()
                rgba[at++] = argb.toByte()
                rgba[at++] = (argb ushr 24).toByte()
            }
        }
        return Image(width, height, rgba)
    }
}
