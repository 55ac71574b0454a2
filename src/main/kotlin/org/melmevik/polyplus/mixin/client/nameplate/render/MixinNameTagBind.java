/*
 * Binds each player's nameplate to its AvatarRenderState by hooking the end of AvatarRenderer's
 * method_62604 and passing the player and the filled state to NameTags.bind. That same state
 * object is what MixinNameTagBegin later hands to NameTags.beginStateName when the tag is drawn,
 * so the bind has to happen before the draw.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Binds each player's nameplate to the render state the player renderer has filled for the frame. */
@Mixin(AvatarRenderer.class)
public class MixinNameTagBind {
    /**
     * At RETURN, the hook runs after the method has filled the state, on every return path of the
     * method.
     */
    @Inject(method = "method_62604(Lnet/minecraft/class_742;Lnet/minecraft/class_10055;F)V", at = @At("RETURN"))
    private void polyplus$bindNameTag(final AbstractClientPlayer player, final AvatarRenderState state, final float partialTicks, final CallbackInfo ci) {
        NameTags.bind(player, state);
    }
}
