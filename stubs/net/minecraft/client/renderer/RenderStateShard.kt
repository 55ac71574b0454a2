// Stand-in for Minecraft's render state pieces (host class, not rebuilt; no renderer): named state, the
// texture one holding its texture.
package net.minecraft.client.renderer

import net.minecraft.resources.Identifier

open class RenderStateShard(val name: String) {
    class TextureStateShard(val texture: Identifier, val mipmap: Boolean) : RenderStateShard("texture")

    companion object {
        /** Intermediary name of the [TextureStateShard] constructor, reached as `class_4668.class_4683(...)`. */
        fun class_4683(texture: Identifier, mipmap: Boolean) = TextureStateShard(texture, mipmap)
    }
}
