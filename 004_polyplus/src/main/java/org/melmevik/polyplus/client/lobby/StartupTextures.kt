package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_66554568
import org.lwjgl.opengl.GL11
import javax.imageio.ImageIO

/**
 * IDs and paths for every startup texture the lobby may need. All of them are
 * registered and released together.
 */
internal object StartupTextures {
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

    private var loaded = false

    /**
     * Both lists are ordered by ascending height, so this picks the smallest art at least that
     * tall; 100f gives mark_128, and anything above 256 gives mark_256.
     */
    fun mark(pixels: Float): StartupArt = mark.firstOrNull { it.height >= pixels } ?: mark.last()

    fun word(pixels: Float): StartupArt = word.firstOrNull { it.height >= pixels } ?: word.last()

    fun load(mc: Minecraft) {
        if (loaded) return
        loaded = true

        (mark + word + pixel).forEach { register(mc, it) }
    }

    fun release(mc: Minecraft) {
        // Release does nothing unless load ran, and load can run again afterwards.
        if (!loaded) return
        loaded = false

        (mark + word + pixel).forEach { mc.m_65924382().m_85604610(it.id) }
    }

    /** Reads one art asset and registers it with the texture manager, using linear filtering. */
    private fun register(mc: Minecraft, art: StartupArt) {
        val img = openArt(art.path).use(ImageIO::read)
        mc.m_65924382().m_33729172(art.id, C_66554568(img))
        mc.m_65924382().m_69671809(art.id)
        // glTexParameteri acts on the currently bound 2D texture, so these must stay directly
        // after the call above.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
    }
}
