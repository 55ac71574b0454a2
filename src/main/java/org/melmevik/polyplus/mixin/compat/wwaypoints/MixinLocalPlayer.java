/*
 * When the wwaypoints mod is loaded within the version bound, wraps the local player's shift-key
 * query so that, under that mod's toggle sneak, a true vanilla result is replaced by the live
 * shift press from the player's input.
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.moulberry.mixinconstraints.annotations.IfModLoaded;
import com.wwaypoints.WaypointsClient;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;

@IfModLoaded(value = "wwaypoints", maxVersion = "0.8.1")
@Mixin(LocalPlayer.class)
public class MixinLocalPlayer extends AbstractClientPlayer {
    /**
     * Needed only to compile against AbstractClientPlayer; Mixin does not merge this constructor
     * into LocalPlayer.
     */
    protected MixinLocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @WrapMethod(method = "isShiftKeyDown")
    private boolean polyplus$followSentInput(Operation<Boolean> original) {
        boolean shift = original.call();
        // Only a true result is rechecked: with toggle sneak enabled, shift counts only while the
        // player input's shift key press is held.
        if (shift && WaypointsClient.isToggleSneakEnabled()) {
            // The double cast lets the mixin reach LocalPlayer's input field, since at runtime
            // this is the LocalPlayer.
            LocalPlayer self = (LocalPlayer) (Object) this;
            return self.input.keyPresses.shift();
        }
        return shift;
    }
}
