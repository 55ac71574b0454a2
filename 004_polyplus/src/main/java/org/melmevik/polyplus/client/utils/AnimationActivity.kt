package org.melmevik.polyplus.client.utils

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.StartupOverlay

/**
 * Tracks whether the menu scene has motion to run.
 *
 * Activity is inferred from the screen flow plus the animated scene state: a screen change into or out of a
 * poly-plus screen opens a hold window, and the long-running cases (startup overlay, intro, depart, pause
 * screen animation) are read directly off their state.
 */
object AnimationActivity {
    /** Minimum window after a poly-plus screen enter/exit. */
    private const val SCREEN_HOLD_NANOS = 1_000_000_000L
    private const val OWN_PACKAGE = "org.melmevik.polyplus."

    @Volatile
    var running = false
        private set

    private var holdUntil = 0L
    private var lastScreen: Any? = null

    /** Hold animation activity for at least [seconds] from now. */
    @JvmStatic
    fun hold(seconds: Double) {
        val now = System.nanoTime()
        // A fractional duration is truncated to whole nanoseconds, so 0.25 seconds holds for
        // 250_000_000 ns.
        extend(now, (seconds * 1_000_000_000.0).toLong())
    }

    /** Returns whether the menu scene has motion to animate. */
    @JvmStatic
    fun update(): Boolean {
        val now = System.nanoTime()
        val screen = ClientPlatform.currentScreen()
        if (screen !== lastScreen) {
            // Only changes that enter or leave a poly-plus screen open the hold. Switching between
            // two other screens does not.
            if (ours(screen) || ours(lastScreen)) extend(now, SCREEN_HOLD_NANOS)
            lastScreen = screen
        }
        // Read once so both bounds test the same value.
        val depart = LobbyScene.departProgress
        // nanoTime values are compared by difference to stay correct across overflow
        running = now - holdUntil < 0L ||
            StartupOverlay.active ||
            LobbyScene.introPlaying() ||
            (depart > 0f && depart < 1f) ||
            PauseStage.animating()
        return running
    }

    private fun extend(now: Long, nanos: Long) {
        val until = now + nanos
        // A shorter request never cuts an existing hold. After hold(2.0), a screen change one
        // second later keeps the two-second deadline.
        if (until - holdUntil > 0L) holdUntil = until
    }

    /**
     * Matches by class-name prefix. A null screen never counts.
     */
    private fun ours(screen: Any?) =
        screen?.javaClass?.name?.startsWith(OWN_PACKAGE) == true
}
