/*
 * Shows a one-time notification of how long the game took to start. register runs check at the end
 * of every tick, and check does nothing until loaded reports no startup overlay, a screen open,
 * game loading finished and no loading overlay.
 */
package org.melmevik.polyplus.client.features

import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.lobby.StartupOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

object StartupTimeNotice {

    private var done = false

    fun register() {
        eventHandler { _: TickEvent.End -> check() }.register()
    }

    // Shows the load time once, as soon as the game is fully loaded.
    private fun check() {
        if (done || !loaded()) return
        // The flag is set before the config check, so turning the setting on later never shows the
        // notice.
        done = true
        if (!PolyPlusConfig.startupTimeNotification) return

        // Elapsed time since the JVM started, e.g. 12,345 ms becomes 12.345 and prints as "12.3s"
        // with Locale.ROOT keeping a dot; if the bean cannot be read, nothing is shown.
        val seconds = runCatching {
            val bean = java.lang.management.ManagementFactory.getRuntimeMXBean()
            (System.currentTimeMillis() - bean.startTime) / 1000.0
        }.getOrNull() ?: return

        runCatching {
            Notifications.info(
                "Gala Client",
                String.format(java.util.Locale.ROOT, "Game loaded in %.1fs", seconds)
            )
        }
    }

    private fun loaded(): Boolean {
        if (StartupOverlay.active) return false
        if (ClientPlatform.currentScreen() == null) return false
        val mc = Minecraft.getInstance()
        return mc.isGameLoadFinished && mc.gui.overlay() == null
    }
}
