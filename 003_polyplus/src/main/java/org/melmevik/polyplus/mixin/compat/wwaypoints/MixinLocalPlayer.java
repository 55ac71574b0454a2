package org.melmevik.polyplus.mixin.compat.wwaypoints;

import org.spongepowered.asm.mixin.Mixin;

/**
 * While wWaypoints' toggle-sneak is enabled and the player reports shift, answer with the
 * vanilla input's sneak bit instead, so wWaypoints follows the input actually sent.
 */
@com.moulberry.mixinconstraints.annotations.IfModLoaded(value = "wwaypoints", maxVersion = "0.8.1")
@Mixin(net.minecraft.class_746.class)
public class MixinLocalPlayer {

    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(method = "method_5715")
    private boolean polyplus$followSentInput(com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        boolean shift = original.call();
        // Only a true result is ever replaced, so this can turn shift off but never on; with
        // toggle-sneak disabled the original answer stands.
        if (!shift || !com.wwaypoints.WaypointsClient.isToggleSneakEnabled()) return shift;

        net.minecraft.class_746 self = (net.minecraft.class_746)(Object)this;
        return self.field_3913.field_54155.comp_3164();
    }
}
