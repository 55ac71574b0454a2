// Stand-in for blaze3d's command encoder (host class, not rebuilt; no GPU here): writes bytes into a
// buffer's memory and opens render passes that draw nothing.
package com.mojang.blaze3d.systems

import com.mojang.blaze3d.buffers.GpuBufferSlice
import com.mojang.blaze3d.textures.GpuTextureView
import java.nio.ByteBuffer
import java.util.Optional
import java.util.OptionalDouble
import java.util.function.Supplier

class CommandEncoder {
    /** Copies [data]'s remaining bytes to the start of [slice], leaving [data]'s position as it was. */
    fun writeToBuffer(slice: GpuBufferSlice, data: ByteBuffer) {
        val target = slice.buffer.bytes.duplicate()
        target.position(slice.offset)
        target.put(data.duplicate())
    }

    fun createRenderPass(
        label: Supplier<String>,
        color: GpuTextureView,
        clearColor: Optional<Int>,
        depth: GpuTextureView?,
        clearDepth: OptionalDouble,
    ): RenderPass = RenderPass()
}
