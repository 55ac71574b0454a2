// Stand-in for Minecraft's table of render types (host class, not rebuilt; no GPU): text drawn with a
// glyph texture, and the plain quads behind it.
package net.minecraft.client.renderer.rendertype

import net.minecraft.resources.Identifier

object RenderTypes {
    private val text = java.util.concurrent.ConcurrentHashMap<Identifier, RenderType>()

    @JvmStatic
    fun text(texture: Identifier): RenderType = text.computeIfAbsent(texture) { RenderType("text", it, true) }

    private val textBackground = RenderType("text_background", null, true)

    /** Plain quads behind text (a name tag's background). */
    @JvmStatic
    fun textBackground(): RenderType = textBackground

    /** Full-bright, additive: glowing eyes drawn over a model. */
    @JvmStatic
    fun eyes(texture: Identifier): RenderType = RenderType("eyes", texture, true)

    @JvmStatic
    fun entityTranslucent(texture: Identifier): RenderType = RenderType.entityTranslucent(texture)
}
