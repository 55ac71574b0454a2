// Stand-in for blaze3d's GPU device (host class, not rebuilt; no GPU here): names a software renderer,
// makes buffers in memory and command encoders that write them.
package com.mojang.blaze3d.systems

import com.mojang.renderpearl.api.buffers.GpuBuffer
import java.util.function.Supplier

class GpuDevice {
    /** The renderer's name; there is no GPU, so a software one. */
    val renderer: String = "software (stand-in, no GPU)"

    fun createBuffer(label: Supplier<String>, usage: Int, size: Int): GpuBuffer = GpuBuffer(usage, size)

    fun createCommandEncoder(): CommandEncoder = CommandEncoder()
}
