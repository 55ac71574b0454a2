// Stand-in for Minecraft 1.8.9's zip resource pack (host class, not rebuilt, hashed name): a pack that is a zip file, open until closed.
package net.minecraft.unmapped

import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import javax.imageio.ImageIO

class C_14485255(private val file: File) : C_81137139, Closeable {
    private var zip: ZipFile? = null

    @Throws(IOException::class)
    override fun m_56983715(): BufferedImage? {
        val open = zip ?: ZipFile(file).also { zip = it }
        val icon = open.getEntry("pack.png") ?: throw IOException("$file has no pack.png")
        return open.getInputStream(icon).use(ImageIO::read)
    }

    override fun close() {
        zip?.close()
        zip = null
    }
}
