package org.melmevik.polyplus.client.emotes

import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Tracks the emote wheel keybind and opens the wheel overlay when it is pressed. */
object EmoteWheelKeybind {

    /**
     * Volatile so isHeld sees writes from onKeybindState on any thread.
     */
    @Volatile
    private var held: Boolean = false

    /** Whether the wheel keybind is currently held down. */
    fun isHeld(): Boolean = held

    /** Records the key state; on press, opens the wheel if it isn't open, a world is loaded and no screen is shown. */
    fun onKeybindState(pressed: Boolean) {
        // Recorded before any check, so releases and presses while the wheel is open still update
        // isHeld.
        held = pressed
        if (pressed && !WheelOverlay.isOpen()) {
            // Needs a non-null f_28396371 and no current screen; otherwise the press is only
            // recorded.
            if (Minecraft.m_20213497().f_28396371 != null && ClientPlatform.currentScreen() == null) {
                EmoteWheelOverlay.open()
            }
            return
        }
    }

    /** Whether a wheel keybind is configured at all. */
    fun isBound(): Boolean = PolyPlusConfig.emoteWheelKeybind.isBound()

    /**
     * The titles of other OneConfig keybinds that conflict with [PolyPlusConfig.emoteWheelKeybind].
     * Empty when the wheel keybind is unbound or the lookup fails.
     */
    fun conflictingKeybindNames(): List<String> {
        val wheel = PolyPlusConfig.emoteWheelKeybind
        if (!wheel.isBound) return emptyList()
        // Lookup failures yield an empty list, and the identity check keeps the wheel keybind
        // itself out.
        return runCatching {
            KeybindManager.configKeybinds()
                .mapNotNull { entry ->
                    if (entry.keybind !== wheel && wheel.conflictsWith(entry.keybind)) entry.title else null
                }
                .distinct()
        }.getOrDefault(emptyList())
    }
}
