// Stand-in for PolyBlur's settings (the maker's motion blur mod, not served): its OneConfig config
// (whether motion blur is on, and its mode), which the onboarding's motion blur step writes. The listed
// MixinPolyBlurConfigLobby's head hook runs in isEnabled, which PolyBlurClient asks each tick.
package org.melmevik.polyblur.client

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.polyplus.mixin.compat.polyblur.MixinPolyBlurConfigLobby
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

object PolyBlurConfig : Config("polyblur.json", "PolyBlur", Category.OTHER) {
    @Include var enabled = true
    @Include var mode = 0

    fun isEnabled(): Boolean {
        val head = CallbackInfoReturnable<Boolean>("isEnabled", true)
        MixinHandlers.call(MixinPolyBlurConfigLobby(), "polyplus\$sharpLobby", head)
        if (head.isCancelled) return head.returnValue
        return enabled
    }
}
