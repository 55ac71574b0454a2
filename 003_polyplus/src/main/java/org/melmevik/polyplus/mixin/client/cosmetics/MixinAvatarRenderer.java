/*
 * Extends class_1007 so that each new instance gets the extra render layers, each rendered
 * entity's emote controller is bound to its render state, and lobby figures are posed on the
 * matrix stack before drawing. The constructor hook adds the layers once per renderer. The
 * method_62604 hook runs for each entity to fill class_10055, and the controller it binds there is
 * the one MixinPlayerModel reads back when posing the model. The method_4212 hook then applies the
 * lobby lean and spin.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_591;

import org.melmevik.polyplus.client.cosmetics.access.AvatarEmoteRenderAccess;
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess;
import org.melmevik.polyplus.client.cosmetics.render.CosmeticRenderLayer;
import org.melmevik.polyplus.client.cosmetics.render.PreviewCapeLayer;
import org.melmevik.polyplus.client.emotes.effects.EmoteEffectRenderLayer;
import org.melmevik.polyplus.client.emotes.playback.EmoteController;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewRenderer;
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

@Mixin(class_1007.class)
public class MixinAvatarRenderer {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$addEffectLayer(class_5617.class_5618 context, boolean slim, CallbackInfo ci) {
        // Compat registration runs before any layer is built, and again on every renderer
        // construction; the layers are appended in the order of these calls.
        EntityModelFeaturesCompat.register();
        LivingEntityRendererInvoker renderer = (LivingEntityRendererInvoker) this;
        class_3883<class_10055, class_591> host = (class_3883<class_10055, class_591>) (Object) this;
        renderer.polyplus$invokeAddLayer(new EmoteEffectRenderLayer(host));
        // The wearable layer serves the player model parts the outfits anchor to.
        renderer.polyplus$invokeAddLayer(new CosmeticRenderLayer(host));
        renderer.polyplus$invokeAddLayer(new LobbyHerobrineLayer(host));
        // With WaveyCapes loaded, the preview gets its own cape layer.
        if (FabricLoader.getInstance().isModLoaded("waveycapes")) {
            ((List) renderer.polyplus$layers()).add(
                new PreviewCapeLayer(host, context.method_32170(), context.method_64071())
            );
        }
    }

    @Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V", at = @At("RETURN"))
    private void polyplus$bindEmoteState(
        class_11890 entity,
        class_10055 state,
        float deltaPartialTick,
        CallbackInfo ci
    ) {
        PauseAvatar.apply(entity, state);
        // Off-world avatars (lobby avatar, preview) are detached from NotEnoughAnimations.
        if ((Object) entity instanceof LobbyAvatar || PlayerPreviewRenderer.isPreviewEntity(entity)) {
            NotEnoughAnimationsCompat.detach(state);
        }
        if (state instanceof AvatarEmoteRenderAccess renderState) {
            EmoteController controller = entity instanceof PlayerEmotesAccess emoteEntity
                ? emoteEntity.polyplus$emoteController()
                : null;

            // An entity that does not implement PlayerEmotesAccess yields null, and then no bind
            // call is made for this state.
            if (controller != null) {
                renderState.polyplus$bindEmoteController(controller);
            }
        }
    }

    @Inject(method = "method_4212(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;FF)V", at = @At("HEAD"))
    private void polyplus$leanHerobrine(class_10055 state, class_4587 matrices, float bodyRot,
                                        float scale, CallbackInfo ci) {
        // Both calls run at HEAD, before the method's own transforms, on the same matrix stack:
        // the lean is applied first, then the spin.
        LobbyHerobrine.lean(state.field_53528, matrices);
        LobbyAntics.spin(state.field_53528, matrices);
    }
}
