// Stand-in for Minecraft's mouse handler (host class, not rebuilt): the cursor's position in
// window pixels and the buttons held, which the host window reports as the mouse moves and clicks.
package net.minecraft.client

class MouseHandler {
    private var xpos = 0.0
    private var ypos = 0.0
    private var leftPressed = false

    fun xpos(): Double = xpos

    fun ypos(): Double = ypos

    fun isLeftPressed(): Boolean = leftPressed

    fun onMove(window: Long, x: Double, y: Double) {
        xpos = x
        ypos = y
    }

    /** A button event; [action] is GLFW_PRESS (1) or GLFW_RELEASE (0). */
    fun onPress(window: Long, button: Int, action: Int, mods: Int) {
        if (button == 0) leftPressed = action == 1
    }

    /** Intermediary name of [onPress]. */
    fun method_1601(window: Long, button: Int, action: Int, mods: Int) = onPress(window, button, action, mods)
}
