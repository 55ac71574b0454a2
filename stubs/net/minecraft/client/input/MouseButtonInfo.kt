// Stand-in for Minecraft's mouse button info (host class, not rebuilt): which GLFW button and the
// modifier bits held with it.
package net.minecraft.client.input

data class MouseButtonInfo(private val button: Int, private val modifiers: Int) {
    fun button(): Int = button

    fun modifiers(): Int = modifiers

    /** Intermediary name of [button]. */
    fun comp_4801(): Int = button
}
