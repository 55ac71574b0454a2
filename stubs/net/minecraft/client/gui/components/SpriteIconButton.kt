// Stand-in for Minecraft's icon button (host class, not rebuilt): a button with a sprite icon of a
// given size beside or instead of its label.
package net.minecraft.client.gui.components

open class SpriteIconButton(
    width: Int,
    height: Int,
    message: String,
    protected val sprite: WidgetSprites,
    protected val spriteWidth: Int,
    protected val spriteHeight: Int,
) : Button(0, 0, 0, width, height, message)
