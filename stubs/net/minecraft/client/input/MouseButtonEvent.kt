// Stand-in for Minecraft's mouse button event (host class, not rebuilt): where the pointer is and
// which GLFW button went down or up.
package net.minecraft.client.input

data class MouseButtonEvent(private val x: Double, private val y: Double, private val buttonCode: Int) {
    fun x(): Double = x

    fun y(): Double = y

    fun button(): Int = buttonCode

    /** [button] as Kotlin reads a record's component. */
    val button: Int @JvmName("buttonProperty") get() = buttonCode
}
