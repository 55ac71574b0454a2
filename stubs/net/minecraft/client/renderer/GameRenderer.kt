// Stand-in for Minecraft's game renderer (host class, not rebuilt; no GL here): a frame's render
// call. The host window draws the current screen through Compose.
package net.minecraft.client.renderer

class GameRenderer {
    /** Frames rendered so far. */
    var frames = 0L
        private set

    fun render(partialTick: Float, nanoTime: Long, renderLevel: Boolean) {
        frames++
    }

    /** Legacy (hashed) name of [render]. */
    fun m_08357947(partialTick: Float, nanoTime: Long) = render(partialTick, nanoTime, true)
}
