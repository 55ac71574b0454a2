// Stand-in for LWJGL's core OpenGL 1.5 bindings (served, but every call needs a GL context the stand-in host
// never makes): deleting a buffer unbinds it from the pixel pack binding.
package org.lwjgl.opengl

object GL15C {
    @JvmStatic
    fun glDeleteBuffers(buffer: Int) {
        if (buffer != 0 && GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING) == buffer) GL11.integers.remove(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
    }
}
