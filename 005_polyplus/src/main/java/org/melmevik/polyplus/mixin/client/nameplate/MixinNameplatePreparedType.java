/*
 * Forwards every RenderType, together with the PreparedRenderType its prepare call returns, to
 * NameplateMaterialBackend.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.melmevik.polyplus.client.nameplate.material.NameplateMaterialBackend;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands each render type's prepared form to the nameplate material backend. */
@Mixin(RenderType.class)
public class MixinNameplatePreparedType {
    /**
     * At RETURN, the backend receives the finished prepared value together with the RenderType it
     * came from.
     */
    @Inject(method = "prepare", at = @At("RETURN"))
    private void polyplus$trackNameplateMaterial(CallbackInfoReturnable<PreparedRenderType> cir) {
        NameplateMaterialBackend.prepared(this, cir.getReturnValue());
    }
}
