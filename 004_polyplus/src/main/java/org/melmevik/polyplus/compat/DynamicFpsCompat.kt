/*
 * Each frame() polls AnimationActivity.update() and, only when the result differs from the last
 * one, stores it in holding and calls Dynamic FPS's static onStatusChanged(false) so it re-reads
 * holding(). The method is found by reflection once and cached. If reading the animation state
 * fails, it is treated as false; if the lookup or the call fails, holding is cleared so Dynamic
 * FPS is not held.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Method
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.utils.AnimationActivity

/**
 * Tracks whether a lobby animation is running so Dynamic FPS can be held off while it is,
 * and asks Dynamic FPS to re-check its state through `onStatusChanged` whenever that changes.
 */
object DynamicFpsCompat {
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/DynamicFpsCompat"))

    private const val MOD_CLASS = "net.lostluma.dynamic_fps.impl.fabric.DynamicFPSMod"

    /**
     * Volatile so reads through holding() see the latest value written by frame() from any thread.
     */
    @Volatile
    private var holding = false
    private var method: Method? = null
    /**
     * Set before the lookup so a failed lookup is never retried; method then stays null and
     * reevaluate returns at once.
     */
    private var looked = false

    @JvmStatic
    fun holding(): Boolean = holding

    @JvmStatic
    fun frame() {
        if (hook.broken) return
        val now = runCatching { AnimationActivity.update() }.getOrElse {
            hook.fail("Could not read animation state; Dynamic FPS will no longer be paused during animations", it)
            false
        }
        // Only changes reach reevaluate: false, true, true, false calls it twice.
        if (now == holding) return
        holding = now
        reevaluate()
    }

    private fun reevaluate() {
        val refresh = lookup() ?: return
        runCatching { refresh.invoke(null, false) }.onFailure {
            holding = false
            hook.fail("Could not refresh the Dynamic FPS state", it)
        }
    }

    private fun lookup(): Method? {
        if (looked) return method
        looked = true
        method = runCatching {
            Class.forName(MOD_CLASS).getMethod("onStatusChanged", Boolean::class.javaPrimitiveType)
        }.onFailure {
            holding = false
            hook.fail("Dynamic FPS has no onStatusChanged hook; animations may run at a reduced frame rate", it)
        }.getOrNull()
        return method
    }
}
