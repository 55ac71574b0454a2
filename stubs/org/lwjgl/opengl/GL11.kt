// Stand-in for LWJGL's OpenGL 1.1 bindings: lwjgl-opengl is served, but each of its calls needs a current OpenGL context,
// which the stand-in host (no renderer: not rebuilt) never makes; the scissor test the legacy lists use is kept as state.
package org.lwjgl.opengl

object GL11 {
    const val GL_SCISSOR_TEST = 0x0C11
    const val GL_NONE = 0
    const val GL_TEXTURE_2D = 0x0DE1
    const val GL_FLOAT = 0x1406
    const val GL_DEPTH_COMPONENT = 0x1902
    const val GL_PACK_ROW_LENGTH = 0x0D02
    const val GL_PACK_SKIP_ROWS = 0x0D03
    const val GL_PACK_SKIP_PIXELS = 0x0D04

    /** Integer state set through the stand-ins (pixel store, bindings), read back by glGetInteger. */
    internal val integers = HashMap<Int, Int>()

    @JvmStatic
    fun glGetInteger(pname: Int): Int = integers[pname] ?: 0

    @JvmStatic
    fun glPixelStorei(pname: Int, param: Int) {
        integers[pname] = param
    }

    @JvmStatic
    fun glReadBuffer(mode: Int) {}

    /** Nothing is ever drawn here, so a read gives zeros. */
    @JvmStatic
    fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: java.nio.FloatBuffer) {
        for (i in pixels.position() until pixels.limit()) pixels.put(i, 0f)
    }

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
