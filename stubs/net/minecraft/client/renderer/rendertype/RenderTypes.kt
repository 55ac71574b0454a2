// Stand-in for Minecraft's table of render types (host class, not rebuilt; no GPU): text drawn with a
// glyph texture.
package net.minecraft.client.renderer.rendertype

import net.minecraft.resources.Identifier

object RenderTypes {
    private val text = java.util.concurrent.ConcurrentHashMap<Identifier, RenderType>()

    @JvmStatic
    fun text(texture: Identifier): RenderType = text.computeIfAbsent(texture) { RenderType("text", it, true) }

    /** Full-bright, additive: glowing eyes drawn over a model. */
    @JvmStatic
    fun eyes(texture: Identifier): RenderType = RenderType("eyes", texture, true)

    @JvmStatic
    fun entityTranslucent(texture: Identifier): RenderType = RenderType.entityTranslucent(texture)
}
