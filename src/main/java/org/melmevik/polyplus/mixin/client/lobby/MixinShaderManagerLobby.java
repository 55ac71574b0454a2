package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Polyplus: keep the shader packs when a post effect owned by the lobby sky
/// fails to load. [ShaderManager]'s recovery is skipped for those ids; failures
/// of every other post effect still trigger it.
@Mixin(ShaderManager.class)
public class MixinShaderManagerLobby {
    @WrapWithCondition(method = "getPostChain", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ShaderManager;tryTriggerRecovery(Ljava/lang/Exception;)V"))
    private boolean polyplus$keepPacksOnLobbyFailure(ShaderManager instance, Exception e, @Local(argsOnly = true) Identifier id) {
        // False skips tryTriggerRecovery only for ids the lobby sky owns; the id is the
        // getPostChain argument, not a local.
        return !LobbySky.ownsPostEffect(id);
    }
}
