// Stand-in for Minecraft 1.8.9's DynamicTexture (host class, not rebuilt, hashed name): a texture made from an image; here its pixels.
package net.minecraft.unmapped

import java.awt.image.BufferedImage

class C_66554568(image: BufferedImage) {
    val width = image.width
    val height = image.height
    val pixels: IntArray = image.getRGB(0, 0, width, height, null, 0, width)
}
