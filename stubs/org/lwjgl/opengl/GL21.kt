// Stand-in for LWJGL's OpenGL 2.1 constants (served, but every call needs a GL context the stand-in host never makes).
package org.lwjgl.opengl

object GL21 {
    /** The binding point's query name is the target plus two, as glBindBuffer keeps it. */
    const val GL_PIXEL_PACK_BUFFER = 0x88EB
    const val GL_PIXEL_PACK_BUFFER_BINDING = 0x88ED
}
