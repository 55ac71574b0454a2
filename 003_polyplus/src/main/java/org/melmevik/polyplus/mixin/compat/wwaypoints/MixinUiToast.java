/*
 * Rewrites the title argument as post builds its UiToast, leaving the other post arguments
 * untouched.
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

// Prefix every toast title posted through UiToast.post with "wWaypoints - ", and collapse a blank
// or bare "wUtilities"/"wWaypoints" title down to just "wWaypoints".
@com.moulberry.mixinconstraints.annotations.IfModLoaded(value = "wwaypoints", minVersion = "0.8.1")
@org.spongepowered.asm.mixin.Pseudo
@org.spongepowered.asm.mixin.Mixin(targets = "com.wwaypoints.client.screen.UiToast", remap = false)
public class MixinUiToast {

    /**
     * index = 0 targets the first constructor argument, the title, at the point post calls the
     * UiToast constructor, so only toasts created through this post overload are branded.
     */
    @org.spongepowered.asm.mixin.injection.ModifyArg(
            method = "post(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/wwaypoints/client/screen/UiToast$Level;Lcom/wwaypoints/client/screen/UiToast$Icon;J)V",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE",
                    target = "Lcom/wwaypoints/client/screen/UiToast;<init>(Ljava/lang/String;Ljava/lang/String;Lcom/wwaypoints/client/screen/UiToast$Level;Lcom/wwaypoints/client/screen/UiToast$Icon;JJ)V"),
            index = 0, remap = false)
    private static String polyplus$brandTitle(String title) {
        if (title.isBlank() || title.equals("wUtilities") || title.equals("wWaypoints")) return "wWaypoints";
        // For example "Saved" becomes "wWaypoints - Saved"; a title already starting with the
        // prefix gets it again.
        return "wWaypoints - " + title;
    }
}
