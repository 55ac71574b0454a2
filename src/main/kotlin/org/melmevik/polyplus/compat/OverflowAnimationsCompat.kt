package org.melmevik.polyplus.compat

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import org.apache.logging.log4j.LogManager

/**
 * Reads OverflowAnimations' old sneak model setting through a method handle looked up on first use.
 */
public object OverflowAnimationsCompat {
    private val logger = LogManager.getLogger("PolyPlus/OverflowAnimationsCompat")

    /**
     * Null when the mod is absent or the lookup fails; lazy caches that null too, so the lookup
     * and warning happen at most once.
     */
    private val oldSneakModel: MethodHandle? by lazy {
        if (!Mods.overflowAnimations) return@lazy null
        try {
            MethodHandles.publicLookup().findStatic(
                Class.forName("org.melmevik.overflowanimations.legacy.model.LegacyEyeHeight"),
                "isOldSneakModel",
                MethodType.methodType(Boolean::class.javaPrimitiveType),
            )
        } catch (t: Throwable) {
            logger.warn("OverflowAnimations is loaded but its sneak model setting could not be read", t)
            null
        }
    }

    /** Whether OverflowAnimations' old sneak model setting is on; false when it cannot be read. */
    public fun dropsSneakOffset(): Boolean = try {
        // A failed call or a non-Boolean result reads as false.
        oldSneakModel?.invoke() as? Boolean ?: false
    } catch ( _: Throwable) {
        false
    }
}
