// Stand-in for Minecraft's file helpers (host class, not rebuilt): makes a folder with its parents.
package net.minecraft.util

import java.nio.file.Files
import java.nio.file.Path

object FileUtil {
    /** Creates [path] and any missing parents; a folder already there is kept. */
    @JvmStatic
    fun createDirectoriesSafe(path: Path) {
        Files.createDirectories(path)
    }
}
