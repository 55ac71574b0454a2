/*
 * Decides once whether the plusrenderer natives load, by forcing Renderer class initialisation,
 * and caches the answer for every later call. The cached read needs no lock. The first callers go
 * through a synchronized probe, which may set a default natives directory and logs the root cause
 * when loading fails.
 */
package org.melmevik.polyplus.client.utils

import java.io.File
import org.melmevik.plusrenderer.Renderer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Detects whether the plusrenderer native library can load on this client.
 * Cosmetics are off when it cannot load.
 */
object PlusRendererNatives {
    private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/plusrenderer")
    private const val DIR_PROPERTY: String = "plusrenderer.natives.dir"

    @Volatile
    private var loaded: Boolean? = null

    @JvmStatic
    val available: Boolean
        get() = loaded ?: probe()

    @Synchronized
    private fun probe(): Boolean {
        // Checked again under the lock so concurrent first callers initialise the class only once.
        loaded?.let { return it }

        // A value the caller already set for the property is kept. Otherwise PolyPlus/natives is
        // resolved against the working directory.
        if (System.getProperty(DIR_PROPERTY) == null) {
            System.setProperty(DIR_PROPERTY, File("PolyPlus/natives").absolutePath)
        }

        // Force the Renderer class init, which is what runs the native static init.
        val ok = try {
            Class.forName(Renderer::class.java.name, true, Renderer::class.java.classLoader)
            true
        } catch (e: LinkageError) {
            LOGGER.warn(
                "PolyPlus cosmetics, emotes, pets and nameplates are off because the plusrenderer native library did not load: {}. Classic capes still work. On Windows this is usually Smart App Control or an App Control policy blocking the DLL.",
                rootMessage(e)
            )
            LOGGER.debug("plusrenderer load failure", e)
            false
        }

        loaded = ok
        return ok
    }

    private fun rootMessage(e: Throwable): String {
        var cause: Throwable = e
        // Walks to the deepest cause and stops at a self-referencing one. Null messages fall back
        // to the outer message, then the class name.
        while (true) {
            val next = cause.cause ?: break
            if (next === cause) break
            cause = next
        }
        return cause.message ?: e.message ?: e.javaClass.name
    }
}
