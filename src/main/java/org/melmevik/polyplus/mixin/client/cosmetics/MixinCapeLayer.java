package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.melmevik.polyplus.compat.EntityModelFeaturesCompat;
import org.spongepowered.asm.mixin.Mixin;

/// Polyplus: make the cape follow the model root.
///
/// Unless the parent model already animates its root, the root's transform is
/// applied to the pose stack before the cape is submitted, so the cape moves
/// with the rest of the model.
@Mixin(CapeLayer.class)
public abstract class MixinCapeLayer {
    @WrapMethod(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/AvatarRenderState;FF)V")
    private void polyplus$followRoot(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float bodyRot, float yRot, Operation<Void> original) {
        // The push is matched by the pop in finally, so the root transform never leaks into later
        // layers, even if the original submit throws.
        pose.pushPose();
        try {
            // A parent model that animates its root is skipped, so its root transform is not
            // applied a second time.
            if (!EntityModelFeaturesCompat.animatesRoot(((RenderLayer<?, ?>) (Object) this).getParentModel())) {
                ((RenderLayer<?, ?>) (Object) this).getParentModel().root().translateAndRotate(pose);
            }
            original.call(pose, collector, light, state, bodyRot, yRot);
        } finally {
            pose.popPose();
        }
    }
}
