/*
 * Decides once per frame whether Dynamic FPS should be held off, and notifies it only when that
 * decision changes. frame computes the new flag, and only a transition calls reevaluate, which
 * invokes the reflectively resolved static method. The Method is resolved once and cached behind
 * the looked flag, so a missing mod costs a single lookup. Failures clear holding and go to the
 * hook. Once the hook is broken, frame returns immediately.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Method
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.utils.AnimationActivity
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Keeps Dynamic FPS from throttling the frame rate while [AnimationActivity] reports animations.
 *
 * Each frame, [frame] checks whether an animation is running and the window is not minimized. When
 * that answer changes, [holding] is updated and Dynamic FPS is asked to re-evaluate its state through
 * its `DynamicFPSMod.onStatusChanged(boolean)`, which is looked up by reflection.
 *
 * Everything here is best-effort: [ReflectiveHook] reports failures and disables the hook.
 */
object DynamicFpsCompat {
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/DynamicFpsCompat"))

    private const val MOD_CLASS = "dynamic_fps.impl.DynamicFPSMod"

    /** Whether an animation is running while the window is not minimized. */
    @Volatile private var holding = false

    /**
     * Cached lookup result. It stays null after a failed lookup, and looked prevents any retry.
     */
    private var refresh: Method? = null
    private var looked = false

    @JvmStatic fun holding(): Boolean = holding

    /** Updates [holding] for this frame and notifies Dynamic FPS when it changes. */
    @JvmStatic fun frame() {
        if (hook.broken) return
        val now = try {
            AnimationActivity.update() && !ClientPlatform.windowMinimized()
        } catch (t: Throwable) {
            hook.fail("Could not read animation state; Dynamic FPS will no longer be paused during animations", t)
            // A failed read counts as not holding, so an earlier hold is still released below.
            false
        }
        // Dynamic FPS is only called on transitions. For example, frames giving true, true, false
        // call it twice: on the first frame and on the last.
        if (now == holding) return
        holding = now
        reevaluate()
    }

    private fun reevaluate() {
        val method = method() ?: return
        try {
            // The method is static, so the receiver is null. The same false argument is passed on
            // every transition.
            method.invoke(null, false)
        } catch (t: Throwable) {
            holding = false
            hook.fail("Could not refresh the Dynamic FPS state", t)
        }
    }

    /** Resolves `onStatusChanged` once; null when Dynamic FPS or the method is missing. */
    private fun method(): Method? {
        if (looked) return refresh
        looked = true
        refresh = try {
            Class.forName(MOD_CLASS).getMethod("onStatusChanged", java.lang.Boolean.TYPE)
        } catch (t: Throwable) {
            holding = false
            hook.fail("Dynamic FPS has no onStatusChanged hook; animations may run at a reduced frame rate", t)
            null
        }
        return refresh
    }
}
