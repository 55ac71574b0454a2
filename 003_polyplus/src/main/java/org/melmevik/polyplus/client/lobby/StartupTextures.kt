package org.melmevik.polyplus.client.lobby

import net.minecraft.class_310

/**
 * Registers and releases the startup overlay textures.
 */
object StartupTextures {
    /**
     * Sorted by ascending size so mark picks the smallest that fits: mark(100f) gives mark_128,
     * mark(300f) gives mark_256.
     */
    private val mark = listOf(
        StartupArt("mark_64", 64, 64),
        StartupArt("mark_128", 128, 128),
        StartupArt("mark_256", 256, 256),
    )

    private val word = listOf(
        StartupArt("word_54", 54, 289),
        StartupArt("word_108", 108, 577),
        StartupArt("word_216", 216, 1154),
    )

    private var loaded = false

    val pixel = StartupArt("pixel", 1, 1)

    /** Gets the first mark image at least `pixels` tall, or the last one. */
    fun mark(pixels: Float) =
        mark.firstOrNull { it.height >= pixels } ?: mark.last()

    /** Gets the first wordmark image at least `pixels` tall, or the last one. */
    fun word(pixels: Float) = word.firstOrNull { it.height >= pixels } ?: word.last()

    /** Registers all startup textures, once. */
    fun load(mc: class_310) {
        // Repeated calls are no-ops; release clears the flag, so a later load registers everything
        // again.
        if (loaded) return
        loaded = true
        (mark + word + pixel).forEach { register(mc, it) }
    }

    /** Releases all registered startup textures. */
    fun release(mc: class_310) {
        if (!loaded) return
        loaded = false
        (mark + word + pixel).forEach { mc.method_1531().method_4615(it.id) }
    }

    private fun register(mc: class_310, art: StartupArt) {
        mc.method_1531().method_65876(art.id, StartupTexture(art.id, art.path))
    }
}
