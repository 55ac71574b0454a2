// Stand-in for Minecraft's post-effect pass (host class, not rebuilt; no GPU here): its uniform blocks
// by name (PostPassAccessor reads them).
package net.minecraft.client.renderer

import com.mojang.renderpearl.api.buffers.GpuBuffer

class PostPass(private val customUniforms: MutableMap<String, GpuBuffer> = HashMap())
