// Stand-in for Minecraft's buffer source (host class, not rebuilt; no renderer): one vertex sink per render
// type; the buffered source counts the vertices each type got until endBatch hands them on (to no GPU here).
package net.minecraft.client.renderer

import com.mojang.blaze3d.vertex.VertexConsumer

fun interface MultiBufferSource {
    fun getBuffer(type: RenderType): VertexConsumer

    class BufferSource : MultiBufferSource {
        private val counts = LinkedHashMap<RenderType, Int>()

        /** Vertices buffered per render type since the last endBatch. */
        fun buffered(): Map<RenderType, Int> = counts

        override fun getBuffer(type: RenderType): VertexConsumer = object : VertexConsumer {
            override fun addVertex(x: Float, y: Float, z: Float, color: Int, u: Float, v: Float, overlay: Int, light: Int, nx: Float, ny: Float, nz: Float) {
                counts.merge(type, 1, Int::plus)
            }
        }

        fun endBatch() {
            counts.clear()
        }
    }
}
