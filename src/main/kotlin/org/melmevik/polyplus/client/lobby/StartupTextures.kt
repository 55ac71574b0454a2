/*
 * Keeps the startup art in fixed size steps and registers or releases all of it with the client's
 * texture manager as one set, guarded by a flag so repeated load or release calls do nothing.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft

object StartupTextures {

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

    val pixel = StartupArt("pixel", 1, 1)

    /** Whether the textures are currently registered with the texture manager. */
    private var loaded = false

    fun mark(pixels: Float): StartupArt {
        // Picks the first entry tall enough, so 100 pixels gives mark_128, and anything above 256
        // falls back to mark_256.
        return mark.firstOrNull { it.height >= pixels } ?: mark.last()
    }

    fun word(pixels: Float): StartupArt {
        return word.firstOrNull { it.height >= pixels } ?: word.last()
    }

    fun load(mc: Minecraft) {
        if (loaded) return
        loaded = true
        for (art in mark + word + pixel) register(mc, art)
    }

    fun release(mc: Minecraft) {
        if (!loaded) return
        loaded = false
        for (art in mark + word + pixel) mc.textureManager.release(art.id)
    }

    private fun register(mc: Minecraft, art: StartupArt) {
        mc.textureManager.registerAndLoad(art.id, StartupTexture(art.id, art.path))
    }
}
