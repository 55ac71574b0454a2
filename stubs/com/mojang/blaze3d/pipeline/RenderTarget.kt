// Stand-in for Minecraft's render target (host class, not rebuilt; no GL here): a framebuffer's size and its
// colour and depth textures and their views (none unless one is set).
package com.mojang.blaze3d.pipeline

import com.mojang.blaze3d.opengl.GlTexture
import com.mojang.blaze3d.textures.GpuTextureView

class RenderTarget(val width: Int, val height: Int) {
    var depthTexture: GlTexture? = null
    var colorTexture: GlTexture? = null
    var colorTextureView: GpuTextureView? = null
    var depthTextureView: GpuTextureView? = null

    /** Intermediary names: width, height, getDepthTexture. */
    val field_1482: Int get() = width
    val field_1481: Int get() = height
    fun method_30278(): GlTexture? = depthTexture

    /** Intermediary name of getColorTexture. */
    fun method_71640(): GlTexture? = colorTexture
}
