/*
 * Gives access to four private GameRenderer members: the lightmap state extractor, the fog
 * renderer and the cross-frame resource pool as getters, and extractCamera as an invoker.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@link GameRenderer}'s lightmap extractor and camera extraction. */
@SuppressWarnings("unused")
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    /**
     * Returns the extractor instance the renderer owns, not a copy.
     */
    @Accessor("lightmapRenderStateExtractor")
    LightmapRenderStateExtractor polyplus$lightmapExtractor();

    /**
     * The renderer's own FogRenderer; changes made to it affect the renderer that holds it.
     */
    @Accessor("fogRenderer")
    FogRenderer polyplus$fogRenderer();

    /**
     * Calls the private extractCamera with the given delta tracker and partial tick; the generated
     * bridge forwards both arguments unchanged.
     */
    @Invoker("extractCamera")
    void polyplus$extractCamera(DeltaTracker deltaTracker, float partialTickSeconds);

    /**
     * Returns the pool instance the renderer keeps across frames.
     */
    @Accessor("resourcePool")
    CrossFrameResourcePool polyplus$resourcePool();
}
