package org.melmevik.polyplus.client.gui.screens.settings

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** Issue 40: a key bound twice names, under the binding, the other binding that uses it. */
class KeyBindsSectionTest {
    @Test
    fun `the conflict line names the other binding in full`() {
        // Two bindings whose keys nothing else uses.
        val (mapping, other) = client().options.keyMappings.filter { !it.isUnbound }.groupBy { it.saveString() }.values.filter { it.size == 1 }.map { it[0] }
        val key = mapping.saveString()
        try {
            mapping.setKey(InputConstants.getKey(other.saveString()))
            val line = Component.translatable("controls.keybinds.duplicateKeybinds", Component.translatable(other.name).string).string
            // The key picked on the keymap: the list shows the two bindings on it.
            drawn({ KeyBindsSection(KeyBindsState().apply { selectedKey = other.saveString() }, 0) }) { assertTrue(showsWhole(line), "\"$line\" cut") }
        } finally {
            mapping.setKey(InputConstants.getKey(key))
        }
    }
}
