/*
 * Adds to the pose that method_62110 sets on class_591 from a class_10055 state. After vanilla
 * returns, the lobby Herobrine tilt is added to field_3398's field_3674, and pause-screen
 * breathing plus any active emote are applied.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.melmevik.polyplus.client.cosmetics.access.AvatarEmoteRenderAccess;
import org.melmevik.polyplus.client.emotes.playback.EmoteController;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.melmevik.polyplus.client.lobby.LobbyHerobrine;
import org.melmevik.polyplus.client.render.PlayerRenderContext;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public class MixinPlayerModel {
    /** Adds the lobby Herobrine head tilt on top of vanilla's head rotation. */
    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("RETURN"))
    private void polyplus$tiltHerobrine(final AvatarRenderState state, final CallbackInfo ci) {
        ((PlayerModel) (Object) this).head.zRot += LobbyHerobrine.tilt(state.id);
    }

    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("RETURN"))
    private void polyplus$applyEmote(final AvatarRenderState state, final CallbackInfo ci) {
        // Idle breathing goes on first so an active emote is applied on top of it.
        PauseAvatar.breathe((PlayerModel) (Object) this, state);
        // States without emote access skip emote application but have still received the breathing
        // above.
        if (!(state instanceof AvatarEmoteRenderAccess access)) return;
        // Reads the controller that MixinAvatarRenderer bound to this state when the state was
        // filled in.
        final EmoteController controller = access.polyplus$boundEmoteController();
        // An inactive controller leaves the vanilla and breathing pose as it is.
        if (!controller.isActive()) return;
        final PlayerModel self = (PlayerModel) (Object) this;
        // The render context is built from the same state, so the emote applies to the player
        // being drawn.
        controller.applyToModel(self, PlayerRenderContext.Companion.from(state));
    }
}
