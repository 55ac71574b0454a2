// Stand-in for Minecraft 1.8.9's folder resource pack (host class, not rebuilt, hashed name): a pack that is a folder.
package net.minecraft.unmapped

import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

class C_22489972(private val folder: File) : C_81137139 {
    @Throws(IOException::class)
    override fun m_56983715(): BufferedImage? = ImageIO.read(File(folder, "pack.png"))
}
