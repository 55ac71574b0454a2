// Stand-in for Minecraft 1.8.9's resource pack interface (host class, not rebuilt, hashed name): what a pack reads; here only its icon.
package net.minecraft.unmapped

import java.awt.image.BufferedImage
import java.io.IOException

interface C_81137139 {
    /** The pack's icon (pack.png). */
    @Throws(IOException::class)
    fun m_56983715(): BufferedImage?
}
