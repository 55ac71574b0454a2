// The renderpearl name of the stand-in GPU buffer slice (blaze3d's).
package com.mojang.renderpearl.api.buffers

typealias GpuBufferSlice = com.mojang.blaze3d.buffers.GpuBufferSlice
