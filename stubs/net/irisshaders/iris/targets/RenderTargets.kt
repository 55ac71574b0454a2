// Stand-in for Iris's pack render targets (an outside mod, not served; no GL here): the targets by index,
// and framebuffers writing to some of them (ids counted from 1).
package net.irisshaders.iris.targets

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer

class RenderTargets(private val targets: List<RenderTarget?>) {
    private var nextFramebuffer = 1

    val renderTargetCount: Int get() = targets.size

    operator fun get(index: Int): RenderTarget? = targets[index]

    fun createFramebufferWritingToMain(indices: IntArray) = GlFramebuffer(nextFramebuffer++, indices.map { targets[it]!!.mainTexture }.toIntArray())

    fun createFramebufferWritingToAlt(indices: IntArray) = GlFramebuffer(nextFramebuffer++, indices.map { targets[it]!!.altTexture }.toIntArray())
}
