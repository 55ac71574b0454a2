// Stand-in for Minecraft's post-effect chain (host class, not rebuilt; no GPU here): its passes
// (PostChainAccessor reads them), run in order over a render target, which here draws nothing.
package net.minecraft.client.renderer

import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.resource.GraphicsResourceAllocator

class PostChain(private val passes: MutableList<PostPass>) {
    fun process(target: RenderTarget, resources: GraphicsResourceAllocator) {}

    /** Intermediary name of [process]. */
    fun method_1258(target: RenderTarget, resources: GraphicsResourceAllocator) = process(target, resources)
}
