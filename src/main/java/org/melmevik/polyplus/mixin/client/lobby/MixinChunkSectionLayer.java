package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

import org.melmevik.polyplus.client.lobby.LobbyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Polyplus: let the lobby swap in its own terrain pipelines at the chunk
/// section layer's pipeline lookup.
@Mixin(ChunkSectionLayer.class)
public class MixinChunkSectionLayer {
    @ModifyReturnValue(method = "pipeline", at = @At("RETURN"))
    private RenderPipeline polyplus$lobbyTerrain(RenderPipeline pipeline, boolean multiDraw) {
        // The lookup gets the layer, the multi-draw flag and the vanilla pipeline; whatever it
        // returns is used.
        return LobbyPipelines.select((ChunkSectionLayer) (Object) this, multiDraw, pipeline);
    }
}
