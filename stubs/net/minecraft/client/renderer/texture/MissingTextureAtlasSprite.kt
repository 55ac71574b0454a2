// Stand-in for Minecraft's missing-texture sprite (host class, not rebuilt): the name atlases give a
// sprite they don't hold.
package net.minecraft.client.renderer.texture

import net.minecraft.resources.Identifier

object MissingTextureAtlasSprite {
    private val LOCATION = Identifier.withDefaultNamespace("missingno")

    @JvmStatic
    fun getLocation(): Identifier = LOCATION
}
