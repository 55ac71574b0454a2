// Stand-in for Minecraft's tracker of a joining world's loading (host class, not rebuilt): whether the level is ready to show,
// and how far its terrain has loaded once the server reports it.
package net.minecraft.client.multiplayer

class LevelLoadTracker {
    var isLevelReady = false

    /** The terrain loaded so far, 0 to 1; meaningful once [hasProgress]. */
    var progress = 0f
        private set
    private var reported = false

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        reported = true
    }

    fun hasProgress(): Boolean = reported
}
