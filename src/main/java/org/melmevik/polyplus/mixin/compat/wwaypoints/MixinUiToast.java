/*
 * Rewrites the title passed to the UiToast constructor inside its post methods, so those toasts
 * carry the wWaypoints brand as a title prefix.
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

import com.moulberry.mixinconstraints.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@IfModLoaded(value = "wwaypoints", minVersion = "0.8.1")
@Pseudo
@Mixin(targets = "com.wwaypoints.client.screen.UiToast", remap = false)
public class MixinUiToast {

    @ModifyArg(
        method = "post*",
        at = @At(
            value = "INVOKE",
            target = "Lcom/wwaypoints/client/screen/UiToast;<init>(Ljava/lang/String;Ljava/lang/String;Lcom/wwaypoints/client/screen/UiToast$Level;Lcom/wwaypoints/client/screen/UiToast$Icon;JJ)V"
        ),
        index = 0,
        remap = false
    )
    private static String polyplus$brandTitle(String title) {
        // Blank titles and either bare brand name collapse to plain wWaypoints, avoiding a doubled
        // prefix; for example, Sharing becomes wWaypoints - Sharing.
        if (title.isBlank() || title.equals("wUtilities") || title.equals("wWaypoints")) {
            return "wWaypoints";
        }
        return "wWaypoints - " + title;
    }
}
