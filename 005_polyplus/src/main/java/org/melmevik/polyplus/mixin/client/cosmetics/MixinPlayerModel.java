/*
 * Adds to the pose that method_62110 sets on class_591 from a class_10055 state. After vanilla
 * returns, the lobby Herobrine tilt is added to field_3398's field_3674, and pause-screen
 * breathing plus any active emote are applied.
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
    /** Adds the lobby Herobrine head tilt on top of vanilla's head rotation. */
    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("RETURN"))
    private void polyplus$tiltHerobrine(final class_10055 state, final CallbackInfo ci) {
        ((class_591) (Object) this).field_3398.field_3674 += LobbyHerobrine.tilt(state.field_53528);
    }

    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("RETURN"))
    private void polyplus$applyEmote(final class_10055 state, final CallbackInfo ci) {
        // Idle breathing goes on first so an active emote is applied on top of it.
        PauseAvatar.breathe((class_591) (Object) this, state);
        // States without emote access skip emote application but have still received the breathing
        // above.
        if (!(state instanceof AvatarEmoteRenderAccess access)) return;
        // Reads the controller that MixinAvatarRenderer bound to this state when the state was
        // filled in.
        final EmoteController controller = access.polyplus$boundEmoteController();
        // An inactive controller leaves the vanilla and breathing pose as it is.
        if (!controller.isActive()) return;
        final class_591 self = (class_591) (Object) this;
        // The render context is built from the same state, so the emote applies to the player
        // being drawn.
        controller.applyToModel(self, PlayerRenderContext.Companion.from(state));
    }
}
