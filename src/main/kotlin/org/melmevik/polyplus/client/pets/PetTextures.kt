/*
 * Copies RGBA byte arrays into class_1011 images, wraps each in a class_1043 and registers it
 * through method_4616 under a fresh location. It also records which locations have partial alpha.
 * release undoes both for one location.
 */
package org.melmevik.polyplus.client.pets

import java.util.concurrent.ConcurrentHashMap

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_2960
import net.minecraft.class_310

/** Uploads decoded RGBA8 textures as dynamic textures, one owned handle each. */
object PetTextures {
    /** One counter for every path, so each registered texture gets a unique location. */
    private var uploads = 0

    /**
     * True when the texture registered at [location] carries any partial alpha.
     */
    fun isTranslucent(location: class_2960): Boolean =
        translucent.isNotEmpty() && location in translucent

    fun register(prefix: String, width: Int, height: Int, rgba: ByteArray): class_2960 {
        // uploads rises on every call, so prefix skin gives skin/0, then skin/1.
        val location = class_2960.method_60655("polyplus", "$prefix/${uploads++}")
        if (partialAlpha(rgba)) translucent.add(location)
        val image = class_1011(width, height, false)
        var adopted = false
        try {
            for (y in 0 until height) for (x in 0 until width) {
                // Pixel (x, y) starts at byte (y * width + x) * 4; for example, (2, 1) at width 16
                // is byte 72. rgba must hold width * height * 4 bytes.
                image.method_61941(x, y, argb(rgba, (y * width + x) * 4))
            }
            val texture = class_1043({ location.toString() }, image)
            // adopted flips before method_4616, so once the class_1043 owns the image, finally
            // does not close it; a failure while copying pixels closes it.
            adopted = true
            class_310.method_1551().method_1531().method_4616(location, texture)
        } finally {
            if (!adopted) image.close()
        }
        return location
    }

    fun release(location: class_2960) {
        translucent.remove(location)
        class_310.method_1551().method_1531().method_4615(location)
    }

    private val translucent = ConcurrentHashMap.newKeySet<class_2960>()

    private fun partialAlpha(rgba: ByteArray): Boolean {
        var at = 3
        while (at < rgba.size) {
            val a = rgba[at].toInt() and 0xFF
            // Only alpha values 1 to 254 count; fully clear (0) and opaque (255) pixels leave the
            // texture non-translucent.
            if (a in 1..254) return true
            at += 4
        }
        return false
    }

    /** Packs the RGBA bytes starting at [at] into one ARGB int. */
    private fun argb(rgba: ByteArray, at: Int): Int {
        val r = rgba[at].toInt() and 0xFF
        val g = rgba[at + 1].toInt() and 0xFF
        val b = rgba[at + 2].toInt() and 0xFF
        val a = rgba[at + 3].toInt() and 0xFF
        // Bytes 0x11, 0x22, 0x33, 0x80 pack to 0x80112233.
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
