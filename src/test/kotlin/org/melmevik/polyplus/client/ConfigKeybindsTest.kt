package org.melmevik.polyplus.client

import net.minecraft.client.input.KeyEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.party.soundboard.SoundboardKeybind

/** PV8/E1: the config's keybinds, registered with OneConfig, hear the host's keyboard through OneConfig's key events. */
class ConfigKeybindsTest {
    @Test
    fun `a soundboard key pressed on the host's keyboard is held until let go, and an emote wheel bound alike names it as a conflict`() {
        val keyboard = client().keyboardHandler
        fun key(action: Int) = keyboard.method_1466(0L, action, KeyEvent(GLFW.GLFW_KEY_B, 0, 0))
        try {
            PolyPlusConfig.voiceSoundboardKeybind.set(intArrayOf(GLFW.GLFW_KEY_B), intArrayOf(), 0)
            key(GLFW.GLFW_PRESS)
            assertTrue(SoundboardKeybind.isHeld)
            key(GLFW.GLFW_RELEASE)
            assertFalse(SoundboardKeybind.isHeld)
            PolyPlusConfig.emoteWheelKeybind.set(intArrayOf(GLFW.GLFW_KEY_B), intArrayOf(), 0)
            assertEquals(listOf("Soundboard"), EmoteWheelKeybind.conflictingKeybindNames())
        } finally {
            PolyPlusConfig.voiceSoundboardKeybind.set(intArrayOf(), intArrayOf(), 0)
            PolyPlusConfig.emoteWheelKeybind.set(intArrayOf(), intArrayOf(), 0)
        }
    }
}
