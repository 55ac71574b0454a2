// Stand-in for blaze3d's render pass (host class, not rebuilt; no GPU here): opened and closed, draws nothing.
package com.mojang.blaze3d.systems

class RenderPass : AutoCloseable {
    override fun close() {}
}
