package org.melmevik.polyplus.client.gui.screens.settings

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** A key bound twice names, under the binding, the other binding that uses it. */
class KeyBindsSectionTest {
    @Test
    fun `the conflict line names the other binding in full`() {
        // Two bindings, both put on a key nothing else uses (an earlier test may have left others on any key).
        val (mapping, other) = client().options.keyMappings.take(2)
        val keys = listOf(mapping, other).map { it.saveString() }
        val free = InputConstants.Type.KEYSYM.getOrCreate(org.lwjgl.glfw.GLFW.GLFW_KEY_F7)
        try {
            mapping.setKey(free)
            other.setKey(free)
            val line = Component.translatable("controls.keybinds.duplicateKeybinds", Component.translatable(other.name).string).string
            // The key picked on the keymap: the list shows the two bindings on it.
            drawn({ KeyBindsSection(KeyBindsState().apply { selectedKey = free.name }, 0) }) { assertTrue(showsWhole(line), "\"$line\" cut") }
        } finally {
            mapping.setKey(InputConstants.getKey(keys[0]))
            other.setKey(InputConstants.getKey(keys[1]))
        }
    }

    @Test
    fun `the keymap's Keypad + key is the game's, the key a binding on it uses`() {
        val mapping = client().options.keyMappings.first()
        val key = mapping.saveString()
        try {
            mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ADD))
            // The key picked on the keymap is the binding's, so the list below shows it.
            val state = KeyBindsState()
            drawn({ KeyBindsKeymap(state, 0) }) { click("Keypad +") }
            assertEquals(mapping.saveString(), state.selectedKey)
        } finally {
            mapping.setKey(InputConstants.getKey(key))
        }
    }
}
