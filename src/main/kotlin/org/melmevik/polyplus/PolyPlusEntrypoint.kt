/*
 * Sets up the client when the mod loads. PolyPlusClient is initialized first, and then a callback
 * is registered that creates four keybindings in the PolyPlus category when the keybind
 * registration event fires. The bindings live in lateinit companion fields, so reading them before
 * that event has run throws. remap returns the vanilla key when a binding's key is KEY_NONE or
 * outside the keyboard range.
 */
package org.melmevik.polyplus

import net.fabricmc.api.ClientModInitializer
import net.minecraft.unmapped.C_23708450
import net.ornithemc.osl.keybinds.api.KeybindEvents
import net.ornithemc.osl.keybinds.api.KeybindRegistry
import org.lwjgl.input.Keyboard
import org.melmevik.polyplus.client.PolyPlusClient

class PolyPlusEntrypoint : ClientModInitializer {

    override fun onInitializeClient() {
        PolyPlusClient.initialize()

        KeybindEvents.REGISTER_KEYBINDS.register {
            // This binding starts as KEY_NONE, so until the user assigns a key, remap on it
            // returns the vanilla key.
            dropModifier = KeybindRegistry.register("Drop Stack Modifier", Keyboard.KEY_NONE, "PolyPlus")
            hideScreen = KeybindRegistry.register("Hide Screen", Keyboard.KEY_F1, "PolyPlus")
            customDebug = KeybindRegistry.register("Custom F3", Keyboard.KEY_F3, "PolyPlus")
            clearShaders = KeybindRegistry.register("Clear Vanilla Shaders", Keyboard.KEY_F4, "PolyPlus")
        }
    }

    companion object {
        lateinit var dropModifier: C_23708450
        lateinit var hideScreen: C_23708450
        lateinit var customDebug: C_23708450
        lateinit var clearShaders: C_23708450

        /** Returns the binding's key if it is a valid keyboard key, otherwise the vanilla key. */
        @JvmStatic
        fun remap(binding: C_23708450, vanillaKey: Int): Int =
            binding.m_31350030().takeIf { key ->
                key > Keyboard.KEY_NONE && key < Keyboard.KEYBOARD_SIZE
            } ?: vanillaKey
    }
}
