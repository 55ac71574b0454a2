package org.melmevik.polyplus.compat

import java.lang.reflect.Method
import org.apache.logging.log4j.LogManager

/**
 * Keeps Not Enough Animations off PolyPlus's lobby and preview player models.
 *
 * NEA stores the living entity it is about to animate in its render-state
 * extension. Clearing that handoff makes NEA use vanilla animation state for
 * the given render state.
 */
object NotEnoughAnimationsCompat {
    private const val STATE_CLASS = "dev.tr7zw.notenoughanimations.access.ExtendedLivingRenderState"

    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/NotEnoughAnimationsCompat"))
    private var setEntity: Method? = null
    private var looked = false

    @JvmStatic
    fun detach(state: Any?) {
        if (state == null || hook.broken || !Mods.notEnoughAnimations) return
        val method = method(state) ?: return
        // A state that doesn't implement the NEA interface is skipped, so invoking the method
        // can't fail on the receiver type.
        if (!method.declaringClass.isInstance(state)) return
        hook.attempt("Could not keep Not Enough Animations off lobby and preview players", Unit) {
            // Passing null clears the entity handed off to NEA.
            method.invoke(state, null)
        }
    }

    private fun method(state: Any): Method? {
        // The lookup happens at most once. A failed lookup stays null and is never retried.
        if (looked) return setEntity
        looked = true
        setEntity = hook.attempt(
            "Not Enough Animations has no render state entity hook; lobby and preview poses may be overridden",
            null
        ) {
            Reflect.methodByArity(
                Class.forName(STATE_CLASS, false, state.javaClass.classLoader),
                "setEntity",
                1
            )
        }
        return setEntity
    }
}
