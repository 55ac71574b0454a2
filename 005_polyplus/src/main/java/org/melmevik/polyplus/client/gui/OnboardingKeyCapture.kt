/*
 * Holds one pending pick at a time; capture turns a GLFW key code into a class_306 via
 * class_307.field_1668, or passes null, and returns true. It leaves pending set, so clearing it
 * falls to the callback's owner.
 */
package org.melmevik.polyplus.client.gui

import net.minecraft.class_3675

import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.controller.Controllers

/**
 * Holds the callback waiting for the next key press while a first-run key is being picked.
 */
object OnboardingKeyCapture {
    @Volatile
    var pending: ((class_3675.class_306?) -> Unit)? = null

    /**
     * Hands the key to a waiting pick (null for Escape or controller input) and swallows it; false
     * when nothing is waiting.
     */
    fun capture(key: Int): Boolean {
        val capture = pending ?: return false
        capture(if (key == GLFW.GLFW_KEY_ESCAPE || Controllers.isDispatching()) null else class_3675.class_307.field_1668.method_1447(key))
        return true
    }
}
