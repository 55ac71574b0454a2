package org.melmevik.polyplus.compat

import androidx.compose.runtime.internal.StabilityInferred
import java.lang.reflect.Method
import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.utils.AnimationActivity

/**
 * Keeps Dynamic FPS informed while a PolyPlus animation is running, so the animation is not
 * throttled.
 */
@Suppress("UNUSED")
@StabilityInferred(parameters = 1)
object DynamicFpsCompat {
    private const val MOD_CLASS = "dynamic_fps.impl.DynamicFPSMod"

    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/DynamicFpsCompat"))

    @Volatile
    private var holding = false
    private var refresh: Method? = null
    private var looked = false

    /**
     * Whether an animation is currently running.
     */
    @JvmStatic
    fun holding(): Boolean = holding

    /**
     * Called once per frame; asks Dynamic FPS to recheck its state whenever the animation state changes.
     */
    @JvmStatic
    fun frame() {
        // Once the hook reports broken, every later frame returns here without any work.
        if (hook.broken) return

        val update = try {
            AnimationActivity.update()
        } catch (e: Throwable) {
            hook.fail("Could not read animation state; Dynamic FPS will no longer be paused during animations", e)
            // A failed read counts as no animation, so any hold on Dynamic FPS is released below.
            false
        }
        // Dynamic FPS is only called when the state flips, not every frame.
        if (update == holding) return
        holding = update
        reevaluate()
    }

    private fun reevaluate() {
        val method = method() ?: return
        try {
            method.invoke(null, false)
        } catch (e: Throwable) {
            // Cleared so holding() does not report an animation Dynamic FPS was never told about.
            holding = false
            hook.fail("Could not refresh the Dynamic FPS state", e)
        }
    }

    // Looks up Dynamic FPS's status hook once and caches the result, including a failed lookup.
    private fun method(): Method? {
        // The failed lookup is cached as well, so it is not retried each frame.
        if (looked) return refresh
        looked = true
        refresh = try {
            Class.forName(MOD_CLASS).getMethod("onStatusChanged", java.lang.Boolean.TYPE)
        } catch (e: Throwable) {
            holding = false
            hook.fail("Dynamic FPS has no onStatusChanged hook; animations may run at a reduced frame rate", e)
            null
        }
        return refresh
    }
}
