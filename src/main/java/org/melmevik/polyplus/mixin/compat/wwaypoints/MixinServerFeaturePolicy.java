/*
 * Tightens the wWaypoints server feature policy while on Hypixel. The disabled-feature bitmask
 * gains the sneak and sign modification bits, and allows answers false for those two features.
 * Both hooks only adjust the original return value, so off Hypixel every result passes through
 * unchanged.
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.wwaypoints.protocol.WaypointsFeature;

import org.melmevik.polyplus.compat.WWaypointsCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/***
 * Restrict access to SNEAK_MODIFICATIONS and SIGN_MODIFICATIONS while connected to Hypixel
 */
@Pseudo
@Mixin(targets = "com.wwaypoints.client.ServerFeaturePolicy", remap = false)
public class MixinServerFeaturePolicy {
    @ModifyReturnValue(method = "disabledMask", at = @At("RETURN"), remap = false)
    private static int restrictSneakAndSignModificationsOnHypixel(int original) {
        if (!WWaypointsCompat.isOnHypixel()) {
            return original;
        }
        // OR only adds bits, so any feature the original mask already disabled stays disabled.
        return original | WaypointsFeature.SNEAK_MODIFICATIONS.mask() | WaypointsFeature.SIGN_MODIFICATIONS.mask();
    }

    @ModifyReturnValue(method = "allows", at = @At("RETURN"), remap = false)
    private static boolean blockSneakAndSignModificationsOnHypixel(boolean original, @Local(argsOnly = true) WaypointsFeature feature) {
        boolean restricted = feature == WaypointsFeature.SNEAK_MODIFICATIONS || feature == WaypointsFeature.SIGN_MODIFICATIONS;

        // Example: on Hypixel, allows(SIGN_MODIFICATIONS) returning true becomes false, while
        // other features keep their answer; a feature the policy already refused stays false.
        return original && (!restricted || !WWaypointsCompat.isOnHypixel());
    }
}
