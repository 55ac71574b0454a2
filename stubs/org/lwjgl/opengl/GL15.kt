// Stand-in for LWJGL's OpenGL 1.5 bindings (served, but every call needs a GL context the stand-in host never
// makes): buffer bindings kept as state.
package org.lwjgl.opengl

object GL15 {
    @JvmStatic
    fun glBindBuffer(target: Int, buffer: Int) {
        GL11.integers[target + 2] = buffer
    }
}
