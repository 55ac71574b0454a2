/*
 * Extends class_1007 at four points in its work. The constructor gains three extra render layers.
 * method_62604, which receives the class_742 player and its class_10055 state, copies
 * pause-screen, emote and signal data into that state. method_4212 gets lobby transforms on the
 * pose stack before vanilla's own. The arm drawn by method_23205 is followed by first-person
 * cosmetics. The render state is the bridge between these steps: the controller bound here is what
 * the player model mixin reads back from it.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.sugar.Local;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.melmevik.polyplus.client.cosmetics.access.AvatarEmoteRenderAccess;
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess;
import org.melmevik.polyplus.client.cosmetics.render.CosmeticRenderLayer;
import org.melmevik.polyplus.client.cosmetics.render.FirstPersonHands;
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals;
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalsRenderAccess;
import org.melmevik.polyplus.client.emotes.playback.EmoteController;
import org.melmevik.polyplus.client.emotes.props.EmotePropLayer;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.melmevik.polyplus.client.lobby.LobbyAntics;
import org.melmevik.polyplus.client.lobby.LobbyAvatar;
import org.melmevik.polyplus.client.lobby.LobbyHerobrine;
import org.melmevik.polyplus.client.lobby.LobbyHerobrineLayer;
import org.melmevik.polyplus.compat.EntityModelFeaturesCompat;
import org.melmevik.polyplus.compat.NotEnoughAnimationsCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the emote prop, cosmetic and lobby Herobrine layers to the player renderer and feeds emote and signal state into render states.
 */
@Mixin(AvatarRenderer.class)
public class MixinAvatarRenderer {
    /**
     * Runs when the constructor returns, so the three mod layers are added after any layers the
     * constructor already added.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$addEffectLayer(final EntityRendererProvider.Context ctx, final boolean slim, final CallbackInfo ci) {
        // Invoked on every construction of class_1007, so it can run more than once, for example
        // once each for slim and wide renderers.
        EntityModelFeaturesCompat.register();
        // The cast succeeds at runtime because the mixin's target class carries the invoker
        // interface. The second cast goes through Object because this mixin class is unrelated to
        // class_3883 at compile time.
        final LivingEntityRendererInvoker self = (LivingEntityRendererInvoker) this;
        final RenderLayerParent<AvatarRenderState, PlayerModel> renderer = (RenderLayerParent<AvatarRenderState, PlayerModel>) (Object) this;
        // Layers are added in this order: emote props, then cosmetics, then lobby Herobrine, and
        // each is given this renderer.
        self.polyplus$invokeAddLayer(new EmotePropLayer(renderer));
        self.polyplus$invokeAddLayer(new CosmeticRenderLayer(renderer));
        self.polyplus$invokeAddLayer(new LobbyHerobrineLayer(renderer));
    }

    /**
     * Runs when method_62604 returns, once vanilla has filled the state, so vanilla does not
     * overwrite the values written here during that call.
     */
    @Inject(method = "method_62604(Lnet/minecraft/class_742;Lnet/minecraft/class_10055;F)V", at = @At("RETURN"))
    private void polyplus$bindEmoteState(final AbstractClientPlayer player, final AvatarRenderState state,
                                         final float partialTicks, final CallbackInfo ci) {
        // Runs for every player before the type checks below, so the pause-avatar handling does
        // not depend on the state implementing AvatarEmoteRenderAccess.
        PauseAvatar.apply(player, state);
        // The lobby avatar is kept out of NotEnoughAnimations.
        if ((Object) player instanceof LobbyAvatar) NotEnoughAnimationsCompat.detach(state);
        // A state that does not carry the emote access interface gets no controller, and the rest
        // of the method is skipped.
        if (!(state instanceof AvatarEmoteRenderAccess access)) return;
        // Bind the player's emote controller to the render state so the model can read it.
        final EmoteController controller = player instanceof PlayerEmotesAccess emotes ? emotes.polyplus$emoteController() : null;
        // MixinAbstractClientPlayer gives class_742 the PlayerEmotesAccess interface, and its
        // accessor creates the controller on first use, so this normally binds one.
        if (controller != null) access.polyplus$bindEmoteController(controller);
    }

    /**
     * A separate injector on the same return, passing PlayerSignals.extract the same partial tick
     * the state was built with.
     */
    @Inject(method = "method_62604(Lnet/minecraft/class_742;Lnet/minecraft/class_10055;F)V", at = @At("RETURN"))
    private void polyplus$extractSignals(final AbstractClientPlayer player, final AvatarRenderState state,
                                         final float partialTicks, final CallbackInfo ci) {
        // Skips states that lack the signals access interface.
        if (!(state instanceof PlayerSignalsRenderAccess access)) return;
        PlayerSignals.extract(player, access, partialTicks);
    }

    /** Applies the lobby Herobrine lean and the lobby antics spin to the pose stack. */
    @Inject(method = "method_4212(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;FF)V", at = @At("HEAD"))
    private void polyplus$leanHerobrine(final AvatarRenderState state, final PoseStack poseStack,
                                        final float bodyRot, final float scale, final CallbackInfo ci) {
        // Both calls use the state's field_53528 and transform the stack at the method's head,
        // before vanilla's rotations. The lean is pushed before the spin, which fixes how the two
        // compose.
        LobbyHerobrine.lean(state.id, poseStack);
        LobbyAntics.spin(state.id, poseStack);
    }

    /**
     * Draws cosmetics on the arm just rendered, telling whether it is the model's right arm.
     */
    @Inject(method = "method_23205", at = @At("RETURN"))
    private void polyplus$drawHandCosmetics(final CallbackInfo ci,
                                            @Local(argsOnly = true) PoseStack poseStack,
                                            @Local(argsOnly = true) MultiBufferSource buffers,
                                            @Local(argsOnly = true) int light,
                                            @Local(argsOnly = true) ModelPart arm) {
        // method_4038 returns the renderer's class_591. Comparing arm by identity with its
        // field_3401 part tells FirstPersonHands which arm it is drawing, the right one per the
        // method's note.
        final PlayerModel model = ((AvatarRenderer) (Object) this).method_4038();
        FirstPersonHands.render(poseStack, buffers, light, arm, arm == model.rightArm);
    }
}
