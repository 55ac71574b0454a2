// Stand-in for Minecraft's image button (host class, not rebuilt): a button drawn as a sprite from
// its sprite set.
package net.minecraft.client.gui.components

open class ImageButton(x: Int, y: Int, width: Int, height: Int, protected val sprites: WidgetSprites) :
    Button(0, x, y, width, height, "")
