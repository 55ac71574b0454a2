package org.melmevik.polyplus.client.gui

import com.mojang.blaze3d.platform.InputConstants
import org.lwjgl.glfw.GLFW

/**
 * Shared singleton for capturing keybind input.
 *
 * When [pending] is non-null, the next key press passed to [capture] is
 * delivered to the callback.
 */
internal object OnboardingKeyCapture {
    @Volatile
    var pending: ((InputConstants.Key?) -> Unit)? = null

    /** True when this key event was consumed by the capture layer. */
    fun capture(key: Int): Boolean {
        // Read once into cb, so a concurrent reset of pending cannot null the callback mid-call.
        // pending is not cleared here.
        val cb = pending ?: return false
        // Escape is delivered as null.
        cb(if (key == GLFW.GLFW_KEY_ESCAPE) null else InputConstants.Type.KEYBOARD.getOrCreate(key))
        return true
    }
}
