/*
 * Turns the startup art images into GL textures once and picks a size for each requested height.
 * load registers every mark, word and pixel entry, and release deletes the same ids. The loaded
 * flag pairs the two calls, so repeated loads or releases do nothing. The mark and word lookups
 * depend on each list being sorted by ascending height.
 */
package org.melmevik.polyplus.client.lobby

import javax.imageio.ImageIO
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_66554568
import org.lwjgl.opengl.GL11

/**
 * Loads the PolyPlus shapes used by the startup splash and stages them as GL textures.
 *
 * Each set ships at several sizes: [mark] and [word] take the smallest one that still covers the
 * height the splash asks for, and fall back to the largest.
 */
@Suppress("unused")
object StartupTextures {
	/**
	 * Sorted smallest first because the lookups take the first match, e.g. mark(100f) skips
	 * mark_64 and returns mark_128, while mark(300f) matches none and falls back to mark_256.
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
	val pixel = StartupArt("pixel", 1, 1)

	/** Smallest mark that is at least [pixels] tall, else the largest. Pass the on-screen size. */
	fun mark(pixels: Float): StartupArt = mark.firstOrNull { it.height >= pixels } ?: mark.last()

	/**
	 * Same first-match-or-last rule as mark, applied to the word list.
	 */
	fun word(pixels: Float): StartupArt = word.firstOrNull { it.height >= pixels } ?: word.last()

	private var loaded = false

	fun load(mc: Minecraft) {
		if (loaded) return
		// Set before registering, so a second call returns at once.
		loaded = true
		(mark + word + pixel).forEach { register(mc, it) }
	}

	fun release(mc: Minecraft) {
		if (!loaded) return
		// Cleared first, so the ids are deleted only once per load.
		loaded = false
		(mark + word + pixel).forEach { mc.m_65924382().m_85604610(it.id) }
	}

	private fun register(mc: Minecraft, art: StartupArt) {
		// The image stream is closed by use after ImageIO reads it, and the result is wrapped in
		// C_66554568 and registered under art.id.
		mc.m_65924382().m_33729172(
			art.id,
			C_66554568(openArt(art.path).use { ImageIO.read(it) }),
		)
		// Bind the new texture and give it linear minification and magnification
		mc.m_65924382().m_69671809(art.id)
		// The texture parameters apply to the currently bound texture, so these calls must come
		// after the bind above.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
	}
}
