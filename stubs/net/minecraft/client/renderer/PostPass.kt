// Stand-in for Minecraft's post-effect pass (host class, not rebuilt; no GPU here): its uniform blocks
// by name, which it hands out through PostPassAccessor as the game's class does once Mixin merges it.
package net.minecraft.client.renderer

import com.mojang.renderpearl.api.buffers.GpuBuffer
import org.melmevik.polyplus.mixin.client.access.PostPassAccessor

class PostPass(private val customUniforms: MutableMap<String, GpuBuffer> = HashMap()) : PostPassAccessor {
    /** PostPassAccessor's getter, as Mixin merges it into the game's class. */
    override fun `polyplus$customUniforms`(): MutableMap<String, GpuBuffer> = customUniforms
}
