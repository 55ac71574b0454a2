/*
 * When Mods.wwaypoints is set, checks at the end of every client tick whether ServerUtils reports
 * Hypixel, and on a change updates the flag and notifies feature-policy listeners.
 */
package org.melmevik.polyplus.compat

import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.utils.ServerUtils
import org.melmevik.polyplus.mixin.compat.wwaypoints.ServerFeaturePolicyInvoker

object WWaypointsCompat {
    @JvmStatic
    @Volatile
    var isOnHypixel = false
        private set

    fun initialize() {
        if (!Mods.wwaypoints) return
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                val onHypixel = ServerUtils.isOnHypixel()
                // Listeners run only when the value flips, not each tick, and the flag is set
                // first so they read the new value.
                if (onHypixel != isOnHypixel) {
                    isOnHypixel = onHypixel
                    ServerFeaturePolicyInvoker.`polyplus$notifyListeners`()
                }
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }
}
