// Stand-in for Minecraft's atlas sprite (host class, not rebuilt): its image's contents and where it
// sits in its atlas, as uv bounds.
package net.minecraft.client.renderer.texture

class TextureAtlasSprite(private val contents: SpriteContents, val u0: Float, val u1: Float, val v0: Float, val v1: Float) {
    fun contents(): SpriteContents = contents
}
