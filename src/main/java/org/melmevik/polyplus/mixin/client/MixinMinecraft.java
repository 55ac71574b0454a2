/*
 * Adds hooks to the Minecraft class. A menu panorama pass starts at the head of m_97212553. Three
 * integer constants in m_67975642 are replaced by the bindings that PolyPlusEntrypoint.remap
 * returns, and a modifier check in that method also accepts the dropModifier binding. The frame
 * limit read in two methods is passed through ClientPlatform.menuFrameLimit.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.melmevik.polyplus.PolyPlusEntrypoint;
import org.melmevik.polyplus.client.gui.MenuPanorama;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1500 is above Mixin's default of 1000.
 */
@Mixin(value =Minecraft.class, priority = 1500)
public class MixinMinecraft {

    @Inject(method = "m_97212553", at = @At("HEAD"))
    private void polyplus$beginMenuBackdropFrame(CallbackInfo ci) {
        MenuPanorama.beginPass();
    }

    @ModifyExpressionValue(method = "m_67975642", at = @At(value = "CONSTANT", args = "intValue=59"))
    private int polyplus$hideScreenKey(int original) {
        // A CONSTANT target with no ordinal matches every occurrence of the constant in the
        // method, so each comparison against it is remapped.
        return PolyPlusEntrypoint.remap(PolyPlusEntrypoint.hideScreen, original);
    }

    @ModifyExpressionValue(method = "m_67975642", at = @At(value = "CONSTANT", args = "intValue=61"))
    private int polyplus$customDebugKey(int original) {
        return PolyPlusEntrypoint.remap(PolyPlusEntrypoint.customDebug, original);
    }

    @ModifyExpressionValue(method = "m_67975642", at = @At(value = "CONSTANT", args = "intValue=62"))
    private int polyplus$clearShadersKey(int original) {
        return PolyPlusEntrypoint.remap(PolyPlusEntrypoint.clearShaders, original);
    }

    @ModifyExpressionValue(method = "m_67975642", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_85740840;m_74343108()Z"))
    private boolean polyplus$dropStackModifier(boolean original) {
        // The OR keeps vanilla's own modifier check working, with the dropModifier binding added
        // as a second way to satisfy it.
        return original || Options.m_40094820(PolyPlusEntrypoint.dropModifier);
    }

    // Lets ClientPlatform adjust the frame limit used while on menus.
    @ModifyExpressionValue(method = {"m_97212553", "m_64220680"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;m_53086118()I"))
    private int polyplus$throttleMinimizedMenu(int original) {
        // Every read of m_53086118 in both methods is replaced by the value menuFrameLimit returns
        // for it.
        return ClientPlatform.INSTANCE.menuFrameLimit(original);
    }
}
