package org.melmevik.polyplus.client.emotes

import kotlin.concurrent.Volatile
import net.minecraft.class_310
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Emote-wheel open/held state, driven by the OneConfig keybind in [PolyPlusConfig]. */
object EmoteWheelKeybind {
    /**
     * Volatile so a caller on another thread reading isHeld sees the latest keybind state.
     */
    @Volatile
    private var held = false

    fun isHeld(): Boolean = held

    /**
     * Records the bind's current state and, on press, opens the wheel if it isn't open yet,
     * a player exists and no screen is shown.
     */
    fun onKeybindState(pressed: Boolean) {
        // Recorded before the open check, so a release is kept even when the wheel is not opened.
        held = pressed
        if (pressed && !WheelOverlay.isOpen() && class_310.method_1551().field_1724 != null && ClientPlatform.currentScreen() == null) {
            EmoteWheelOverlay.open()
        }
    }

    /** True once the user has assigned a key. */
    fun isBound(): Boolean = PolyPlusConfig.emoteWheelKeybind.isBound()

    /**
     * Titles of OneConfig keybinds whose chords overlap the emote wheel bind.
     * Empty if the wheel is unbound or the lookup fails.
     */
    fun conflictingKeybindNames(): List<String> {
        val wheel = PolyPlusConfig.emoteWheelKeybind
        if (!wheel.isBound()) return emptyList()
        return try {
            // Identity comparison skips the wheel bind itself, which would otherwise conflict with
            // itself; any failure yields an empty list.
            KeybindManager.configKeybinds().asSequence()
                .mapNotNull { entry ->
                    entry.keybind.takeIf { it !== wheel && wheel.conflictsWith(it) }?.let { entry.title }
                }
                .distinct()
                .toList()
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
