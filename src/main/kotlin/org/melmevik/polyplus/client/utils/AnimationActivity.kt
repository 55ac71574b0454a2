/*
 * Reports whether any animation is in progress, recomputed by each update() call and readable via
 * running. A hold deadline keeps it true; hold() pushes that deadline out, and so does a screen
 * switch to or from one of this mod's screens, for one second. The lobby, startup and pause
 * animations also keep it true.
 */
package org.melmevik.polyplus.client.utils

import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.StartupOverlay

object AnimationActivity {
    @Volatile
    var running = false
        private set
    private var holdUntil = 0L
    private var lastScreen: Any? = null
    private const val SCREEN_HOLD_NANOS = 1_000_000_000L
    private const val OWN_PACKAGE = "org.melmevik.polyplus."

    @JvmStatic
    fun hold(seconds: Double) {
        extend(System.nanoTime(), (seconds * 1e9).toLong())
    }

    @JvmStatic
    fun update(): Boolean {
        val now = System.nanoTime()
        val screen: Screen? = ClientPlatform.currentScreen()
        if (screen !== lastScreen) {
            if (ours(screen) || ours(lastScreen)) extend(now, SCREEN_HOLD_NANOS)
            lastScreen = screen
        }
        val depart = LobbyScene.departProgress
        running = now - holdUntil < 0L || StartupOverlay.active ||
            LobbyScene.introPlaying() || (depart > 0f && depart < 1f) ||
            PauseStage.animating()
        return running
    }

    private fun extend(now: Long, nanos: Long) {
        val until = now + nanos
        // The difference comparison stays correct across nanoTime wraparound, and a shorter hold
        // never cuts an existing one short.
        if (until - holdUntil > 0) holdUntil = until
    }

    private fun ours(screen: Any?) = screen != null && screen.javaClass.name.startsWith(OWN_PACKAGE)
}
