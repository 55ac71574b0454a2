// Stand-in for the game's GPU buffer (renderpearl; host library, not rebuilt; no GPU here): a block of
// memory with its usage bits and size, which a command encoder writes into.
package com.mojang.renderpearl.api.buffers

import com.mojang.blaze3d.buffers.GpuBufferSlice
import java.nio.ByteBuffer

class GpuBuffer(private val usage: Int, private val size: Int) : AutoCloseable {
    internal val bytes: ByteBuffer = ByteBuffer.allocate(size)
    var isClosed = false
        private set

    fun usage(): Int = usage

    fun size(): Int = size

    fun slice(): GpuBufferSlice = GpuBufferSlice(this, 0, size)

    fun slice(offset: Long, length: Int): GpuBufferSlice = GpuBufferSlice(this, offset.toInt(), length)

    override fun close() {
        isClosed = true
    }
}
