/*
 * Adds sneak and sign modifications to wWaypoints' disabled features on Hypixel, adjusting both
 * the disabledMask bitmask and the per-feature allows answer so the two stay consistent. Each call
 * rechecks WWaypointsCompat.isOnHypixel().
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.wwaypoints.protocol.WaypointsFeature;

import org.melmevik.polyplus.compat.WWaypointsCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.wwaypoints.client.ServerFeaturePolicy", remap = false)
public class MixinServerFeaturePolicy {

    @ModifyReturnValue(method = "disabledMask", at = @At("RETURN"), remap = false)
    private static int restrictSneakAndSignModificationsOnHypixel(int original) {
        if (!WWaypointsCompat.isOnHypixel()) return original;
        // OR keeps every bit already disabled; a bit set twice stays set.
        return original
                | com.wwaypoints.protocol.WaypointsFeature.SNEAK_MODIFICATIONS.mask()
                | WaypointsFeature.SIGN_MODIFICATIONS.mask();
    }

    @ModifyReturnValue(method = "allows", at = @At("RETURN"), remap = false)
    private static boolean blockSneakAndSignModificationsOnHypixel(
            boolean original,
            @Local(argsOnly = true) WaypointsFeature feature
    ) {
        boolean restrictedFeature = feature == com.wwaypoints.protocol.WaypointsFeature.SNEAK_MODIFICATIONS
                || feature == com.wwaypoints.protocol.WaypointsFeature.SIGN_MODIFICATIONS;
        // Only ever lowers the answer: original true with SNEAK_MODIFICATIONS on Hypixel yields
        // false; a false original stays false.
        return original && (!restrictedFeature || !WWaypointsCompat.isOnHypixel());
    }
}
