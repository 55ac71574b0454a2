// Stand-in for Iris's framebuffer (an outside mod, not served; no GL here): an id and its colour
// attachments' textures; binding it makes it the draw framebuffer.
package net.irisshaders.iris.gl.framebuffer

import com.mojang.blaze3d.platform.GlStateManager

class GlFramebuffer(val id: Int, private val colorAttachments: IntArray) {
    fun getColorAttachment(index: Int): Int = colorAttachments[index]

    fun bind() = GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, id)

    private companion object {
        const val GL_DRAW_FRAMEBUFFER = 0x8CA9
    }
}
