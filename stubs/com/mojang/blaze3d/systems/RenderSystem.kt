// Stand-in for blaze3d's render system (host class, not rebuilt; no GPU here): the render thread is
// the client's thread, and no pipeline is ever compiled, so callers keep to their fallbacks.
package com.mojang.blaze3d.systems

import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.client.Minecraft

object RenderSystem {
    @JvmStatic
    fun isOnRenderThread(): Boolean = Minecraft.getInstance().isSameThread()

    /** The compiled form of [pipeline]: none, with no GPU to compile it for. */
    @JvmStatic
    fun getCompiledPipelineNullable(pipeline: RenderPipeline): Any? = null
}
