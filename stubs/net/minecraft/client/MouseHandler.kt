// Stand-in for Minecraft's mouse handler (host class, not rebuilt): the cursor's position in
// window pixels, which the host window reports as the mouse moves.
package net.minecraft.client

class MouseHandler {
    private var xpos = 0.0
    private var ypos = 0.0

    fun xpos(): Double = xpos

    fun ypos(): Double = ypos

    fun onMove(window: Long, x: Double, y: Double) {
        xpos = x
        ypos = y
    }
}
