// Stand-in for Minecraft's texture atlas (host class, not rebuilt; no GPU): the block atlas's location and
// its sprites; nothing is stitched here, so every sprite it hands out is the missing one.
package net.minecraft.client.renderer.texture

import net.minecraft.resources.Identifier

class TextureAtlas(val location: Identifier) : AbstractTexture() {
    @Suppress("UNUSED_PARAMETER")
    fun getSprite(id: Identifier): TextureAtlasSprite =
        TextureAtlasSprite(SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16), 0f, 1f, 0f, 1f)

    companion object {
        @JvmField val LOCATION_BLOCKS: Identifier = Identifier.withDefaultNamespace("textures/atlas/blocks.png")
    }
}
