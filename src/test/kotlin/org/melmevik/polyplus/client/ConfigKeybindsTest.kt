/*
 * Drives PolyPlus keybinds through the game's real keyboard handler. In the first test a GLFW
 * press and release of B set and clear SoundboardKeybind.isHeld, and binding the emote wheel to B
 * makes it name the soundboard as a conflict. In the second, OneConfig's keybinds page records G
 * for the emote wheel after its row is clicked, writes it to polyplus.json, then clears it on
 * Escape while the screen stays open. Both tests unbind in finally so the keys don't leak into
 * other tests.
 */
package org.melmevik.polyplus.client

import com.google.gson.JsonParser
import net.minecraft.client.input.KeyEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.party.soundboard.SoundboardKeybind

/** The config's keybinds, registered with OneConfig, hear the host's keyboard through OneConfig's key events. */
class ConfigKeybindsTest {
    @Test
    fun `a soundboard key pressed on the host's keyboard is held until let go, and an emote wheel bound alike names it as a conflict`() {
        val keyboard = client().keyboardHandler
        // Feeds one B key event with the given GLFW action to the keyboard handler, with window
        // handle 0 and no scancode or modifiers.
        fun key(action: Int) = keyboard.method_1466(0L, action, KeyEvent(GLFW.GLFW_KEY_B, 0, 0))
        try {
            PolyPlusConfig.voiceSoundboardKeybind.set(intArrayOf(GLFW.GLFW_KEY_B), intArrayOf(), 0)
            key(GLFW.GLFW_PRESS)
            assertTrue(SoundboardKeybind.isHeld)
            key(GLFW.GLFW_RELEASE)
            assertFalse(SoundboardKeybind.isHeld)
            PolyPlusConfig.emoteWheelKeybind.set(intArrayOf(GLFW.GLFW_KEY_B), intArrayOf(), 0)
            // The conflict is reported by the other bind's display name, "Soundboard".
            assertEquals(listOf("Soundboard"), EmoteWheelKeybind.conflictingKeybindNames())
        } finally {
            PolyPlusConfig.voiceSoundboardKeybind.set(intArrayOf(), intArrayOf(), 0)
            PolyPlusConfig.emoteWheelKeybind.set(intArrayOf(), intArrayOf(), 0)
        }
    }

    @Test
    fun `OneConfig's keybinds page records the emote wheel's keys, saved in its config, and Escape clears them`() {
        val minecraft = client()
        val keyboard = minecraft.keyboardHandler
        fun key(code: Int, action: Int) = keyboard.method_1466(0L, action, KeyEvent(code, 0, 0))
        val keybind = PolyPlusConfig.emoteWheelKeybind
        try {
            OneConfigUI.open("oneconfig:keybinds")
            val screen = minecraft.screen!!
            // Clicking the Emote Wheel row starts recording, so the next key press becomes the
            // bind.
            drawn({ screen.HostContent() }) {
                click("Emote Wheel")
                key(GLFW.GLFW_KEY_G, GLFW.GLFW_PRESS)
                key(GLFW.GLFW_KEY_G, GLFW.GLFW_RELEASE)
                assertEquals("G", keybind.displayName())
                // The file is read back at once, which shows the recorded key was saved as the
                // first entry of keyCodes.
                val saved = ConfigManager.active().folder.resolve("polyplus.json").toFile().readText()
                assertEquals(GLFW.GLFW_KEY_G, JsonParser.parseString(saved).asJsonObject["emoteWheelKeybind"].asJsonObject["keyCodes"].asJsonArray[0].asInt)
                click("Emote Wheel")
                // Escape while recording clears the bind rather than closing the page, which the
                // assertSame after it confirms.
                key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS)
                assertFalse(keybind.isBound)
                assertSame(screen, minecraft.screen)
            }
        } finally {
            keybind.set(intArrayOf(), intArrayOf(), 0)
            // Closes the keybinds page so no screen is left open for later tests.
            minecraft.setScreen(null)
        }
    }
}
