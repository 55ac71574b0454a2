/*
 * Every block light emission value the targeted light engine computes goes through
 * LobbyLights.emission, which gets the engine, the packed block position and the vanilla value,
 * and returns the value actually used.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;

import org.melmevik.polyplus.client.lobby.LobbyLights;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets the lobby override the light a block emits. */
@Mixin(BlockLightEngine.class)
public abstract class MixinBlockLightEngineLobby {
    @ModifyReturnValue(method = "method_15474", at = @At("RETURN"))
    private int polyplus$switchedOffLobbyLight(int original, long pos, BlockState state) {
        // The block state argument is unused; only the position and the original emission reach
        // LobbyLights.
        return LobbyLights.emission(this, pos, original);
    }
}
