package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.moulberry.mixinconstraints.annotations.IfModAbsent;
import com.moulberry.mixinconstraints.annotations.IfModAbsents;

import net.minecraft.class_1921;
import net.minecraft.class_761;

import org.melmevik.polyplus.client.lobby.LobbyPipelines;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Terrain sections draw through the lobby's pipeline and get the lobby aim uniform. Not applied when
 * Sodium or VulkanMod is present.
 */
@IfModAbsents({
    // The mixin applies only when both mods are absent.
    @IfModAbsent("sodium"),
    @IfModAbsent("vulkanmod")
})
@Mixin(class_761.class)
public class MixinLevelRendererSections {
    @ModifyExpressionValue(
        method = "method_3251",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1921;method_68495()Lcom/mojang/blaze3d/pipeline/RenderPipeline;")
    )
    private RenderPipeline polyplus$lobbyTerrain(RenderPipeline pipeline, @Local(argsOnly = true) class_1921 layer) {
        // argsOnly takes the class_1921 parameter of method_3251 rather than a local. The pass
        // uses whatever select returns in place of the vanilla pipeline.
        return LobbyPipelines.select(layer, pipeline);
    }

    /** The aim distance is set on each pass once its pipeline is bound, while the lobby terrain is active. */
    @Inject(
        method = "method_3251",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V", shift = At.Shift.AFTER)
    )
    private void polyplus$lobbyAim(CallbackInfo ci, @Local RenderPass pass) {
        // A new one-element array is built for each pass. Setting it after setPipeline makes it
        // land on the pipeline just bound.
        if (LobbyScene.terrainActive()) pass.setUniform("LobbyAim", new float[]{LobbyScene.aimDistance()});
    }
}
