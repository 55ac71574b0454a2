// Stand-in for LWJGL's OpenGL 3.0 framebuffer bindings (served, but every call needs a GL context the stand-in
// host never makes): framebuffer names, their depth attachments and the read binding kept as state.
package org.lwjgl.opengl

object GL30 {
    const val GL_DEPTH_ATTACHMENT = 0x8D00
    const val GL_FRAMEBUFFER_COMPLETE = 0x8CD5
    const val GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT = 0x8CD7
    const val GL_READ_FRAMEBUFFER = 0x8CA8
    const val GL_READ_FRAMEBUFFER_BINDING = 0x8CAA

    private var next = 0
    private val attachments = HashMap<Int, Int>()

    @JvmStatic
    fun glGenFramebuffers(): Int = ++next

    @JvmStatic
    fun glBindFramebuffer(target: Int, framebuffer: Int) {
        GL11.integers[target + 2] = framebuffer
    }

    @JvmStatic
    fun glDeleteFramebuffers(framebuffer: Int) {
        attachments.remove(framebuffer)
    }

    @JvmStatic
    fun glFramebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) {
        attachments[GL11.glGetInteger(target + 2)] = texture
    }

    @JvmStatic
    fun glCheckFramebufferStatus(target: Int): Int =
        if ((attachments[GL11.glGetInteger(target + 2)] ?: 0) != 0) GL_FRAMEBUFFER_COMPLETE else GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT
}
