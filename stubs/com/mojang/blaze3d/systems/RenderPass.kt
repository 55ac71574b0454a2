// Stand-in for blaze3d's render pass (host class, not rebuilt; no GPU here): opened and closed, draws
// nothing; the uniforms set on it are kept by name.
package com.mojang.blaze3d.systems

class RenderPass : AutoCloseable {
    val uniforms = LinkedHashMap<String, Any>()

    fun setUniform(name: String, buffer: com.mojang.blaze3d.buffers.GpuBufferSlice) {
        uniforms[name] = buffer
    }

    fun setUniform(name: String, buffer: com.mojang.blaze3d.buffers.GpuBuffer) {
        uniforms[name] = buffer
    }

    fun setUniform(name: String, texture: com.mojang.blaze3d.textures.GpuTextureView?, sampler: SamplerCache.Sampler) {
        uniforms[name] = texture to sampler
    }

    override fun close() {}
}
