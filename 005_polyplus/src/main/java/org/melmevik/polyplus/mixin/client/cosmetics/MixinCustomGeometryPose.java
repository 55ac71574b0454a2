/*
 * Intercepts the pose copy taken when a custom geometry renderer is submitted and chooses where
 * that copy comes from based on the renderer's type.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.melmevik.polyplus.client.cosmetics.render.DeferredPoses;
import org.melmevik.polyplus.client.cosmetics.render.PooledGeometry;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// pooled CustomGeometryRenderer (PooledGeometry) takes its pose copy from DeferredPoses
// vanilla geometry keeps copy
@Mixin(SubmitNodeCollection.class)
public class MixinCustomGeometryPose {

    @WrapOperation(method = "submitCustomGeometry", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack$Pose;copy()Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"))
    private PoseStack.Pose polyplus$poolPose(PoseStack.Pose pose, Operation<PoseStack.Pose> original,
                                             @Local(argsOnly = true) SubmitNodeCollector.CustomGeometryRenderer renderer) {
        if (renderer instanceof PooledGeometry) return DeferredPoses.copy(pose);
        // Any renderer that is not a PooledGeometry, including a null one, since instanceof is
        // false for null, runs the original copy unchanged.
        return original.call(pose);
    }
}
