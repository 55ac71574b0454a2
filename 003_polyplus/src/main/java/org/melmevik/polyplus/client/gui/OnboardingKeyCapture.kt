/*
 * Hands the next key code to the pending callback, if one is set, and returns false when none is
 * waiting.
 */
package org.melmevik.polyplus.client.gui

import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW

object OnboardingKeyCapture {
    /**
     * Volatile makes a callback assigned on one thread visible to capture running on another.
     */
    @Volatile
    var pending: ((class_3675.class_306?) -> Unit)? = null
    fun capture(key: Int): Boolean {
        val callback = pending ?: return false
        // Escape hands the callback no key
        callback(if (key == GLFW.GLFW_KEY_ESCAPE) null else class_3675.class_307.field_1668.method_1447(key))
        return true
    }
}
