// blaze3d's name of the stand-in GPU buffer (renderpearl's), for Kotlin callers.
package com.mojang.blaze3d.buffers

typealias GpuBuffer = com.mojang.renderpearl.api.buffers.GpuBuffer
