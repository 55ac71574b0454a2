/*
 * Runs pet extraction from the level extractor each time visible entities are extracted, handing
 * PetRenderHook the extractor's client level with the same camera, frustum and delta tracker that
 * vanilla entity extraction receives.
 */
package org.melmevik.polyplus.mixin.client.pets;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.melmevik.polyplus.client.pets.PetRenderHook;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Extracts pets before the visible entities are extracted.
@Mixin(LevelExtractor.class)
public class MixinPetExtract {

    /**
     * Shadow of the extractor's level field, passed to PetRenderHook.extract unchanged.
     */
    @Shadow
    private ClientLevel level;

    /**
     * The parameters must match extractVisibleEntities in order before CallbackInfo;
     * levelRenderState is taken only to match and is not passed on.
     */
    @Inject(method = "extractVisibleEntities", at = @At("HEAD"))
    private void polyplus$extractPets(Camera camera, Frustum frustum, DeltaTracker deltaTracker,
                                      LevelRenderState levelRenderState, CallbackInfo ci) {
        PetRenderHook.extract(level, camera, frustum, deltaTracker);
    }
}
