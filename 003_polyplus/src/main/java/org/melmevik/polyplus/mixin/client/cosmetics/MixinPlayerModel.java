/*
 * Adds two hooks at the return of method_62110 on class_591, so both act on the pose the method
 * has already set. One adds a lobby tilt onto field_3398.field_3674; the other applies
 * pause-avatar breathing and then any active emote, storing the emote sample back on the render
 * state.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import net.minecraft.class_10055;
import net.minecraft.class_591;

import org.melmevik.polyplus.client.cosmetics.access.AvatarEmoteRenderAccess;
import org.melmevik.polyplus.client.emotes.playback.EmoteController;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.melmevik.polyplus.client.lobby.LobbyHerobrine;
import org.melmevik.polyplus.client.render.PlayerRenderContext;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public class MixinPlayerModel {
    /**
     * The tilt is added, not assigned: if the method left 0.2 and LobbyHerobrine.tilt returns 0.1,
     * the angle becomes 0.3.
     */
    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("RETURN"))
    private void polyplus$tiltHerobrine(class_10055 state, CallbackInfo ci) {
        ((class_591) (Object) this).field_3398.field_3674 += LobbyHerobrine.tilt(state.field_53528);
    }

    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("RETURN"))
    private void polyplus$applyEmote(class_10055 state, CallbackInfo ci) {
        // Breathing runs for every state, before the checks below can return early.
        PauseAvatar.breathe((class_591) (Object) this, state);

        if (!(state instanceof AvatarEmoteRenderAccess renderState)) {
            return;
        }

        // This reads the controller bound in MixinAvatarRenderer's method_62604 hook; when it is
        // inactive, the stored sample keeps its previous value.
        EmoteController controller = renderState.polyplus$boundEmoteController();
        if (!controller.isActive()) {
            return;
        }

        class_591 model = (class_591) (Object) this;
        renderState.polyplus$setLastEmoteSample(controller.applyToModel(model, PlayerRenderContext.Companion.from(state)));
    }
}
