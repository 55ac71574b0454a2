// Stand-in for LWJGL's OpenGL 1.1 bindings: lwjgl-opengl is served, but each of its calls needs a current OpenGL context,
// which the stand-in host (no renderer: not rebuilt) never makes; the scissor test the legacy lists use is kept as state.
package org.lwjgl.opengl

object GL11 {
    const val GL_SCISSOR_TEST = 0x0C11

    /** Whether the scissor test is on, and its box in window pixels from the bottom left (x, y, width, height). */
    @JvmStatic
    var scissorTest = false
        private set

    @JvmStatic
    var scissorBox = intArrayOf(0, 0, 0, 0)
        private set

    @JvmStatic
    fun glEnable(cap: Int) {
        if (cap == GL_SCISSOR_TEST) scissorTest = true
    }

    @JvmStatic
    fun glDisable(cap: Int) {
        if (cap == GL_SCISSOR_TEST) scissorTest = false
    }

    @JvmStatic
    fun glScissor(x: Int, y: Int, width: Int, height: Int) {
        scissorBox = intArrayOf(x, y, width, height)
    }
}
