/*
 * Hooks C_34859172 in three ways: it adds three render layers once construction finishes, it marks
 * the span of two hand-render methods in a static flag, and it applies lobby lean and spin before
 * m_77340404 does its own work. The layers are registered through LivingEntityRendererInvoker,
 * once per renderer instance.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_32232284;
import net.minecraft.unmapped.C_34859172;

import org.melmevik.polyplus.client.cosmetics.render.CosmeticRenderLayer;
import org.melmevik.polyplus.client.emotes.effects.EmoteEffectRenderLayer;
import org.melmevik.polyplus.client.emotes.playback.ModelPoseApplicator;
import org.melmevik.polyplus.client.lobby.LobbyAntics;
import org.melmevik.polyplus.client.lobby.LobbyHerobrine;
import org.melmevik.polyplus.client.lobby.LobbyHerobrineLayer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the emote effect, cosmetic and Herobrine render layers on the player renderer.
 */
@Mixin(C_34859172.class)
public class MixinAvatarRenderer {
    @Inject(method = "<init>(Lnet/minecraft/unmapped/C_32232284;Z)V", at = @At("RETURN"))
    private void polyplus$addCosmeticLayer(C_32232284 dispatcher, boolean thinArms, CallbackInfo ci) {
        LivingEntityRendererInvoker invoker = (LivingEntityRendererInvoker) this;
        // The hook runs at RETURN, after the constructor body, so these three layers are appended
        // after anything the constructor added, in this fixed order.
        invoker.polyplus$invokeAddLayer(new EmoteEffectRenderLayer((C_34859172) (Object) this));
        invoker.polyplus$invokeAddLayer(new CosmeticRenderLayer((C_34859172) (Object) this));
        invoker.polyplus$invokeAddLayer(new LobbyHerobrineLayer((C_34859172) (Object) this));
    }

    /**
     * Brackets the first-person hand renders so {@link ModelPoseApplicator} knows a hand is being drawn.
     */
    @Inject(method = {"m_22498300", "m_19833560"}, at = @At("HEAD"))
    private void polyplus$enterFirstPersonHand(CallbackInfo ci) {
        // The flag is static and shared by every renderer instance. It is set at the head of
        // either method and cleared at each normal return by the matching RETURN hook below.
        ModelPoseApplicator.firstPersonHand = true;
    }

    @Inject(method = {"m_22498300", "m_19833560"}, at = @At("RETURN"))
    private void polyplus$exitFirstPersonHand(CallbackInfo ci) {
        ModelPoseApplicator.firstPersonHand = false;
    }

    /**
     * Applies the lobby Herobrine lean and spin for this player.
     */
    @Inject(method = "m_77340404(Lnet/minecraft/unmapped/C_23527099;FFF)V", at = @At("HEAD"))
    private void polyplus$leanHerobrine(C_23527099 player, float bob, float bodyYaw, float tickDelta, CallbackInfo ci) {
        // Runs at HEAD, before the method's own work, and both calls are keyed by the value
        // m_27036738 gives for this player; lean is always applied before spin.
        LobbyHerobrine.lean(player.m_27036738());
        LobbyAntics.spin(player.m_27036738());
    }
}
