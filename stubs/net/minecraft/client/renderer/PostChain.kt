// Stand-in for Minecraft's post-effect chain (host class, not rebuilt; no GPU here): its passes
// (handed out through PostChainAccessor, as Mixin merges it), run in order over a render target, which
// here draws nothing.
package net.minecraft.client.renderer

import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.resource.GraphicsResourceAllocator
import org.melmevik.polyplus.mixin.client.access.PostChainAccessor

class PostChain(private val passes: MutableList<PostPass>) : PostChainAccessor {
    /** PostChainAccessor's getter, as Mixin merges it into the game's class. */
    override fun `polyplus$passes`(): MutableList<PostPass> = passes

    fun process(target: RenderTarget, resources: GraphicsResourceAllocator) {}

    /** Intermediary name of [process]. */
    fun method_1258(target: RenderTarget, resources: GraphicsResourceAllocator) = process(target, resources)
}
