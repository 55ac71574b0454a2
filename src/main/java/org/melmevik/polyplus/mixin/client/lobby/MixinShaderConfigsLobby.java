package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import net.minecraft.resources.Identifier;

import org.melmevik.polyplus.client.lobby.LobbySodiumUniforms;
import org.melmevik.polyplus.client.lobby.LobbyVulkanFlip;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Polyplus: resolve shader ids that have no source of their own through the
/// matching Sodium id from [LobbySodiumUniforms]. Real shader sources always
/// win; this only fires when the lookup returned null.
@Mixin(targets = "net.minecraft.client.renderer.ShaderManager$Configs")
public abstract class MixinShaderConfigsLobby {
    @ModifyReturnValue(method = "getShader", at = @At("RETURN"))
    private String polyplus$sodiumLobby(String source, Identifier id, ShaderType type) {
        // A found source is returned unchanged.
        if (source != null) return source;
        // Look up the Sodium counterpart and patch its source for the lobby.
        Identifier include = LobbySodiumUniforms.sodiumId(id);
        // getShader is called again on this instance for the Sodium id, so that nested lookup
        // passes through these hooks too.
        return include == null ? null : LobbySodiumUniforms.patch(((ShaderSource) this).getShader(include, type), type);
    }

    /// Every returned shader source is passed through [LobbyVulkanFlip], which
    /// receives the id's namespace and path and whether it is a fragment shader.
    @ModifyReturnValue(method = "getShader", at = @At("RETURN"))
    private String polyplus$flipLobbyForVulkan(String source, Identifier id, ShaderType type) {
        // The flip receives the source as it stands, which can be null when no source was found.
        return LobbyVulkanFlip.patch(id.getNamespace(), id.getPath(), type == ShaderType.FRAGMENT, source);
    }
}
