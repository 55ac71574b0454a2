// Stand-in for Minecraft's sprite contents (host class, not rebuilt): a sprite's name and size.
package net.minecraft.client.renderer.texture

import net.minecraft.resources.Identifier

class SpriteContents(private val name: Identifier, private val width: Int, private val height: Int) {
    fun name(): Identifier = name
    fun width(): Int = width
    fun height(): Int = height
}
