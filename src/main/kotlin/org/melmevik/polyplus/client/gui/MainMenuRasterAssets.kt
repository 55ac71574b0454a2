package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import java.util.concurrent.ConcurrentHashMap

/**
 * Decodes the Main Menu strip PNGs to [ImageBitmap]s and caches them by resource path.
 */
object MainMenuRasterAssets {
    private val paths = listOf(
        "avatar.png",
        "hypixel.png",
        "server.png",
        "nexgems.png",
    ).map { "assets/polyplus/mainmenu/$it" }

    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    var ready by mutableStateOf(false)
        private set

    /**
     * ready becomes true once every path has been tried, whether or not each one loaded.
     */
    fun preload() {
        paths.forEach { load(it) }
        ready = true
    }

    /**
     * Failed paths are never cached, so each call for one retries the load.
     */
    fun cached(path: String): ImageBitmap? = cache[path] ?: load(path)

    private fun load(path: String): ImageBitmap? {
        cache[path]?.let { return it }
        // A missing resource or an undecodable image yields null and is not cached
        return runCatching {
            // The leading slash resolves the path from the classpath root.
            val bytes = MainMenuRasterAssets::class.java.getResourceAsStream("/$path")!!.use { it.readBytes() }
            PolyBitmap.decode(bytes)!!.asComposeImageBitmap()
        }.getOrNull()?.also { cache[path] = it }
    }
}
