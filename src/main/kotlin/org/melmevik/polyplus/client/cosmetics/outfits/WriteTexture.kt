/*
 * Writes the image as PNG after previewImage and then modernLayout, creating parent directories
 * first, and returns whether ImageIO found a writer.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

internal fun writeTexture(file: File, image: BufferedImage): Boolean {
    file.parentFile.mkdirs()
    val out = SkinLibrary.modernLayout(SkinLibrary.previewImage(image))
    return ImageIO.write(out, "png", file)
}
