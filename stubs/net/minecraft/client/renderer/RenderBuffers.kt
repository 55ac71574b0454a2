// Stand-in for Minecraft's render buffers (host class, not rebuilt): the main buffer source.
package net.minecraft.client.renderer

class RenderBuffers {
    private val bufferSource = MultiBufferSource.BufferSource()

    fun bufferSource(): MultiBufferSource.BufferSource = bufferSource

    /** Intermediary name of [bufferSource]. */
    fun method_23000(): MultiBufferSource.BufferSource = bufferSource()
}
