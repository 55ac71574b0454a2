// Stand-in for FullBright's lighting check (the maker's mod, not served): whether the game's light is
// brightened to full, which it is while FullBright's switch is on, asked on the client as elsewhere. The
// listed MixinLegacyLight's head hook runs first in both, as in the merged class. Each frame's lightmap
// extraction asks it while FullBright is installed.
package org.melmevik.fullbright.legacy

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.compat.fullbright.MixinLegacyLight
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

object LegacyLight {
    /** FullBright's switch. */
    @JvmStatic
    var enabled = true

    @JvmStatic
    fun shouldBrighten(): Boolean = head("shouldBrighten") ?: enabled

    @JvmStatic
    fun shouldBrightenOnClient(): Boolean = head("shouldBrightenOnClient") ?: enabled

    /** The answer the hook set at the head, or null when it let the check run. */
    private fun head(method: String): Boolean? {
        val head = CallbackInfoReturnable<Boolean>(method, true)
        MixinHandlers.callStatic(MixinLegacyLight::class.java, "polyplus\$keepLobbyLighting", head)
        return if (head.isCancelled) head.returnValue else null
    }
}
