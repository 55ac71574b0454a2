// Stand-in for blaze3d's GPU buffer slice (host class, not rebuilt; no GPU here): a range of a buffer.
package com.mojang.blaze3d.buffers

import com.mojang.renderpearl.api.buffers.GpuBuffer

class GpuBufferSlice(val buffer: GpuBuffer, val offset: Int, val length: Int)
