/*
 * Forces Litematica to build its world renderer ahead of lobby use by reflectively fetching the
 * renderer singleton and asking it for the world renderer. This is done once on success, and the
 * shared hook stops further attempts after a failure.
 */
package org.melmevik.polyplus.compat

import org.apache.logging.log4j.LogManager

/**
 * Makes Litematica create its world renderer before the lobby needs it.
 */
object LitematicaCompat {
    private const val RENDERER = "fi.dy.masa.litematica.render.LitematicaRenderer"

    private val logger = LogManager.getLogger("PolyPlus/LitematicaCompat")
    private val hook = ReflectiveHook(logger)

    /**
     * Set only after both reflective calls succeed, so later calls return at once.
     */
    private var ready = false

    /** Failures are reported to the hook instead of being thrown. */
    @JvmStatic
    fun prepareRenderer() {
        if (ready || !Mods.litematica || hook.broken) return
        try {
            val renderer = Class.forName(RENDERER)
            val instance = renderer.getMethod("getInstance").invoke(null)
            renderer.getMethod("getWorldRenderer").invoke(instance)
            ready = true
        } catch (throwable: Throwable) {
            hook.fail("Could not prepare the Litematica renderer for the lobby", throwable)
        }
    }
}
