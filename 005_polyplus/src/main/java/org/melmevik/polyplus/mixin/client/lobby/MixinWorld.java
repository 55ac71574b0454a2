/*
 * While the lobby terrain is active, the world's m_22745506 colour passes through
 * LobbySky.skyColor. The light a block emits in m_06174602 always passes through
 * LobbyLights.emission, which gets the original value to keep or replace.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.unmapped.C_32594356;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_92766678;
import net.minecraft.unmapped.C_94584382;

import org.melmevik.polyplus.client.lobby.LobbyLights;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(C_64041439.class)
public class MixinWorld {

    /** Lets the lobby sky adjust the sky color while the lobby terrain is shown. */
    @ModifyReturnValue(method = "m_22745506", at = @At("RETURN"))
    private C_94584382 polyplus$lobbySkyColor(C_94584382 color) {
        return LobbyScene.terrainActive() ? LobbySky.skyColor(color) : color;
    }

    /** Lets the lobby lights override the light a block emits at a position. */
    @ModifyExpressionValue(method = "m_06174602", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_81592558;m_27425159()I"))
    private int polyplus$switchedOffLobbyLight(int original, C_32594356 pos, C_92766678 type) {
        // This hook has no terrainActive check, so LobbyLights decides on every call; it receives
        // the world itself and the position's m_14165896 value.
        return LobbyLights.emission(this, pos.m_14165896(), original);
    }
}
