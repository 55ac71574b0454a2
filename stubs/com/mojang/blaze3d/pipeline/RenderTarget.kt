// Stand-in for Minecraft's render target (host class, not rebuilt; no GL here): a framebuffer's size and its
// depth texture (none unless one is set).
package com.mojang.blaze3d.pipeline

import com.mojang.blaze3d.opengl.GlTexture

class RenderTarget(val width: Int, val height: Int) {
    var depthTexture: GlTexture? = null

    /** Intermediary names: width, height, getDepthTexture. */
    val field_1482: Int get() = width
    val field_1481: Int get() = height
    fun method_30278(): GlTexture? = depthTexture
}
