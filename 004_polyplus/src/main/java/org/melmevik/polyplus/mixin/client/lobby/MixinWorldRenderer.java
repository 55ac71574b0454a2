/*
 * Runs lobby terrain binding around m_32240019 of C_24384787 and filters block-entity draws in
 * m_75596854 through LobbyScene.unrevealed. The bind at the start and the unbind at each return
 * each check LobbyScene.terrainActive() on their own. So they stay paired only if that flag does
 * not change while the wrapped call runs.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.unmapped.C_24384787;
import net.minecraft.unmapped.C_40735137;
import net.minecraft.unmapped.C_73390696;

import org.melmevik.polyplus.client.lobby.LobbyLegacyRender;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Binds the lobby terrain around the world's terrain draw while the lobby scene is active.
 */
@Mixin(C_24384787.class)
public class MixinWorldRenderer {

    /**
     * HEAD runs before any of the target's own code, so the lobby terrain stays bound for the
     * whole call.
     */
    @Inject(method = "m_32240019(Lnet/minecraft/unmapped/C_77523700;DILnet/minecraft/unmapped/C_42232651;)I", at = @At("HEAD"))
    private void polyplus$bindLobbyTerrain(CallbackInfoReturnable<Integer> cir) {
        if (LobbyScene.terrainActive()) LobbyLegacyRender.bindTerrain();
    }

    /**
     * RETURN fires at every return point of the target, so the unbind happens whichever path the
     * method exits by. It does not fire if the method throws.
     */
    @Inject(method = "m_32240019(Lnet/minecraft/unmapped/C_77523700;DILnet/minecraft/unmapped/C_42232651;)I", at = @At("RETURN"))
    private void polyplus$unbindLobbyTerrain(CallbackInfoReturnable<Integer> cir) {
        if (LobbyScene.terrainActive()) LobbyLegacyRender.unbindTerrain();
    }

    /**
     * Skips rendering block entities that the lobby scene hasn't revealed yet.
     */
    @WrapWithCondition(
        method = "m_75596854",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/unmapped/C_73390696;m_21260670(Lnet/minecraft/unmapped/C_40735137;FI)V"
        )
    )
    private boolean polyplus$hideUnrevealed(
        C_73390696 dispatcher, C_40735137 blockEntity, float tickDelta, int progress
    ) {
        // Returning false skips only this one m_21260670 call, so an entity that is not unrevealed
        // draws as usual. The two arguments are read from the object returned by m_98430793.
        return !LobbyScene.unrevealed(
            blockEntity.m_98430793().m_32364273(), blockEntity.m_98430793().m_23514936()
        );
    }
}
