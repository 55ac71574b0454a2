/*
 * Cancels every mixin whose class name starts with the RRLS package prefix, whatever its target
 * classes.
 */
package org.melmevik.polyplus.compat

import com.bawnorton.mixinsquared.api.MixinCanceller

/** Vetoes RRLS mixins. */
public class RrlsMixinCanceller : MixinCanceller {
    override fun shouldCancel(targetClassNames: List<String>, mixinClassName: String): Boolean =
        mixinClassName.startsWith("org.redlance.dima_dencep.mods.rrls.")
}
