/*
 * Routes the pipeline returned by method_72020 of class_11515 through LobbyPipelines.select.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_11515;

import org.melmevik.polyplus.client.lobby.LobbyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the lobby swap the terrain render pipelines.
 */
@Mixin(class_11515.class)
public class MixinChunkSectionLayer {

    @ModifyReturnValue(method = "method_72020", at = @At("RETURN"))
    private RenderPipeline polyplus$lobbyTerrain(RenderPipeline original) {
        // Passes this layer, a false flag and the vanilla pipeline; whatever select returns is
        // what callers of method_72020 receive.
        return LobbyPipelines.select((class_11515) (Object) this, false, original);
    }
}
