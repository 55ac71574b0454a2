// Stand-in for Fabric API's per-screen mouse events (loader library, not served by a registry):
// listeners that may stop a mouse button press or release from reaching the screen. The stand-in
// host sends screens no mouse input, so nothing asks them yet.
package net.fabricmc.fabric.api.client.screen.v1

import java.util.WeakHashMap
import net.fabricmc.fabric.api.event.Event
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent

object ScreenMouseEvents {
    fun interface AllowMouseClick {
        fun allowMouseClick(screen: Screen, event: MouseButtonEvent): Boolean
    }

    fun interface AllowMouseRelease {
        fun allowMouseRelease(screen: Screen, event: MouseButtonEvent): Boolean
    }

    private val clicks = WeakHashMap<Screen, Event<AllowMouseClick>>()
    private val releases = WeakHashMap<Screen, Event<AllowMouseRelease>>()

    @JvmStatic
    fun allowMouseClick(screen: Screen): Event<AllowMouseClick> =
        clicks.getOrPut(screen) { Event { all -> AllowMouseClick { s, e -> all.all { it.allowMouseClick(s, e) } } } }

    @JvmStatic
    fun allowMouseRelease(screen: Screen): Event<AllowMouseRelease> =
        releases.getOrPut(screen) { Event { all -> AllowMouseRelease { s, e -> all.all { it.allowMouseRelease(s, e) } } } }
}
