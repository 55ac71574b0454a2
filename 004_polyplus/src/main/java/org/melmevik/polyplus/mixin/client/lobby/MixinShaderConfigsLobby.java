/*
 * Hooks the return of the compilation cache's source lookup: a found source passes through
 * unchanged, and a missing one is retried once under the Sodium id that LobbySodiumUniforms maps
 * it to.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.resources.Identifier;

import org.melmevik.polyplus.client.lobby.LobbySodiumUniforms;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Serves lobby shader ids that have no source of their own from the matching Sodium shader
 * source, patched by {@link LobbySodiumUniforms}.
 */
@Mixin(targets = "net.minecraft.client.renderer.ShaderManager$CompilationCache")
public abstract class MixinShaderConfigsLobby {

    /**
     * Shadowed so the hook can call the cache's own lookup again for the mapped Sodium id.
     */
    @Shadow public abstract String getShaderSource(Identifier identifier, ShaderType shaderType);

    @ModifyReturnValue(method = "getShaderSource", at = @At("RETURN"))
    private String polyplus$sodiumLobby(String original, Identifier identifier, ShaderType type) {
        // Ids that already have a source are never replaced.
        if (original != null) return original;
        // A null mapping leaves the lookup's null result in place.
        Identifier sodium = LobbySodiumUniforms.sodiumId(identifier);
        // The nested lookup passes through this same hook, so patch gets whatever the Sodium id
        // resolves to, which may be null.
        return sodium == null ? null : LobbySodiumUniforms.patch(getShaderSource(sodium, type), type);
    }
}
