// Stand-in for Minecraft's network helpers (host class, not rebuilt): free and taken local ports.
package net.minecraft.util

import java.io.IOException
import java.net.ServerSocket

object HttpUtil {
    /** A port nothing listens on (25564 when free, as the game prefers, else any free one). */
    @JvmStatic
    fun getAvailablePort(): Int =
        if (isPortAvailable(25564)) 25564 else runCatching { ServerSocket(0).use { it.localPort } }.getOrDefault(25564)

    @JvmStatic
    fun isPortAvailable(port: Int): Boolean = try {
        ServerSocket(port).close()
        true
    } catch (e: IOException) {
        false
    }
}
