// Stand-in for Minecraft 1.8.9's ResourcePackRepository (host class, not rebuilt, hashed name): the resource
// packs folder, the pack files found in it and one entry per pack.
package net.minecraft.unmapped

import java.awt.image.BufferedImage
import java.io.File
import java.io.FileFilter

open class C_02398648(
    /** The resource packs folder. */
    @JvmField val f_30799771: File,
    /** The default (built-in) pack. */
    @JvmField val f_03305748: C_81137139,
) {
    fun m_08141491(): File = f_30799771

    /** The packs directly in the folder: zip files, and folders holding a pack.mcmeta. */
    fun m_30972366(): List<File> =
        if (f_30799771.isDirectory) f_30799771.listFiles(f_60111273).orEmpty().toList() else emptyList()

    /** One pack of the folder. */
    inner class C_53553981(@JvmField val f_17750045: File) {
        @JvmField val f_70116942: C_02398648 = this@C_02398648

        /** The pack's icon, read once when the entry is made; null when the pack has none. */
        @JvmField var f_26532153: BufferedImage? = runCatching {
            val pack = if (f_17750045.isDirectory) C_22489972(f_17750045) else C_14485255(f_17750045)
            try { pack.m_56983715() } finally { (pack as? AutoCloseable)?.close() }
        }.getOrNull()

        /** The texture of the pack's icon, as the pack list draws it. */
        fun m_02283218(): C_66554568 = C_66554568(f_26532153!!)

        /** The name the pack list shows. */
        fun m_46157105(): String = f_17750045.name

        override fun toString(): String = "${f_17750045.name}:${f_17750045.lastModified()}"
    }

    companion object {
        @JvmField
        val f_60111273 = FileFilter { file ->
            file.isFile && file.name.endsWith(".zip") || file.isDirectory && File(file, "pack.mcmeta").isFile
        }
    }
}
