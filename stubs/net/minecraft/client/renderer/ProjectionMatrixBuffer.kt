// Stand-in for Minecraft's projection matrix buffer (host class, not rebuilt; no GPU here): a named
// 64-byte buffer that holds the last matrix written.
package net.minecraft.client.renderer

import com.mojang.blaze3d.buffers.GpuBufferSlice
import com.mojang.blaze3d.systems.RenderSystem
import java.util.function.Supplier
import org.joml.Matrix4f
import org.lwjgl.system.MemoryStack

class ProjectionMatrixBuffer(private val name: String) {
    private val buffer = RenderSystem.getDevice().createBuffer(Supplier { name }, 136, 64)

    fun getBuffer(matrix: Matrix4f): GpuBufferSlice {
        MemoryStack.stackPush().use { stack ->
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), matrix.get(stack.malloc(64)))
        }
        return buffer.slice()
    }
}
