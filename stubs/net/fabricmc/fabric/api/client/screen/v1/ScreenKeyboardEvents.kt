// Stand-in for Fabric API's per-screen keyboard events (loader library, not served by a registry):
// listeners that may stop a key press, key release or typed character from reaching the screen.
// The keyboard handler asks them for the open screen, as Fabric's hooks on it do.
package net.fabricmc.fabric.api.client.screen.v1

import java.util.WeakHashMap
import net.fabricmc.fabric.api.event.Event
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent

object ScreenKeyboardEvents {
    fun interface AllowKeyPress {
        fun allowKeyPress(screen: Screen, event: KeyEvent): Boolean
    }

    fun interface AllowKeyRelease {
        fun allowKeyRelease(screen: Screen, event: KeyEvent): Boolean
    }

    fun interface AllowCharType {
        fun allowCharType(screen: Screen, event: CharacterEvent): Boolean
    }

    private val presses = WeakHashMap<Screen, Event<AllowKeyPress>>()
    private val releases = WeakHashMap<Screen, Event<AllowKeyRelease>>()
    private val chars = WeakHashMap<Screen, Event<AllowCharType>>()

    @JvmStatic
    fun allowKeyPress(screen: Screen): Event<AllowKeyPress> =
        presses.getOrPut(screen) { Event { all -> AllowKeyPress { s, e -> all.all { it.allowKeyPress(s, e) } } } }

    @JvmStatic
    fun allowKeyRelease(screen: Screen): Event<AllowKeyRelease> =
        releases.getOrPut(screen) { Event { all -> AllowKeyRelease { s, e -> all.all { it.allowKeyRelease(s, e) } } } }

    @JvmStatic
    fun allowCharType(screen: Screen): Event<AllowCharType> =
        chars.getOrPut(screen) { Event { all -> AllowCharType { s, e -> all.all { it.allowCharType(s, e) } } } }
}
