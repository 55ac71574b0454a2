// Stand-in for Minecraft's frame-rate limit tracker (host class, not rebuilt): the frame limit the
// game draws at now, the options' limit, lowered to 10 while the window is minimized (input does not
// lower it here: the stand-in window's input doesn't reach it, so nothing counts as idle).
package net.minecraft.client

class FramerateLimitTracker(private val options: Options, private val minecraft: Minecraft) {
    fun getFramerateLimit(): Int =
        if (minecraft.window.isMinimized()) minOf(options.framerateLimit, MINIMIZED_FPS) else options.framerateLimit

    /** Input ends an idle spell; with no idle lowering here there is nothing to undo. */
    fun onInputReceived() {}

    /** Intermediary names of [getFramerateLimit] and [onInputReceived]. */
    fun method_61937(): Int = getFramerateLimit()
    fun method_61939() = onInputReceived()

    private companion object {
        const val MINIMIZED_FPS = 10
    }
}
