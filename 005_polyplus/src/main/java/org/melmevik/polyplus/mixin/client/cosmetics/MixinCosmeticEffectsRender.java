/*
 * Threads cosmetic-effect rendering through one frame of class_761's work. When method_22710 calls
 * method_62211, the entity list it filled is fed to CosmeticPrepass. While each entity draws in
 * method_22977, CosmeticView holds that entity's pose matrix, entered at the start and cleared at
 * every return. At the tail of method_62207, CosmeticEffects draws into the same buffer source.
 * Enter and exit bracket each entity, so changing one without the other would leave CosmeticView
 * holding a matrix outside its entity.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.melmevik.polyplus.client.cosmetics.render.CosmeticEffects;
import org.melmevik.polyplus.client.cosmetics.render.CosmeticPrepass;
import org.melmevik.polyplus.client.cosmetics.render.CosmeticView;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the level renderer to collect, position and draw cosmetic effects.
 */
@Mixin(class_761.class)
public class MixinCosmeticEffectsRender {
    /**
     * Runs the cosmetic prepass over the collected entities right after vanilla gathers them, leaving vanilla's result untouched.
     */
    @WrapOperation(
            method = "method_22710",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_761;method_62211(Lnet/minecraft/class_4184;Lnet/minecraft/class_4604;Ljava/util/List;)Z")
    )
    private boolean polyplus$collectCosmetics(final class_761 instance, final class_4184 camera, final class_4604 frustum,
                                              final List<class_1297> entities, final Operation<Boolean> original,
                                              @Local(argsOnly = true) final class_9779 deltaTracker) {
        // The original call runs first, so the prepass sees whatever it put into entities.
        final boolean visible = original.call(instance, camera, frustum, entities);
        CosmeticPrepass.collect(camera, deltaTracker, entities);
        // Vanilla's boolean is returned unchanged, so the caller's branching is unaffected.
        return visible;
    }

    /**
     * Hands the current entity pose matrix to {@link CosmeticView} while the entity renders.
     */
    @Inject(method = "method_22977", at = @At("HEAD"))
    private void polyplus$enterEntityView(final class_1297 entity, final double cameraX, final double cameraY, final double cameraZ,
                                          final float partialTicks, final class_4587 poseStack, final class_4597 bufferSource,
                                          final CallbackInfo ci) {
        // Taken at HEAD, before the entity's own rendering pushes anything onto the stack.
        CosmeticView.enterEntity(poseStack.method_23760().method_23761());
    }

    /**
     * Clears the view at each return of method_22977, so the next entity does not start with this
     * one's matrix.
     */
    @Inject(method = "method_22977", at = @At("RETURN"))
    private void polyplus$exitEntityView(final class_1297 entity, final double cameraX, final double cameraY, final double cameraZ,
                                         final float partialTicks, final class_4587 poseStack, final class_4597 bufferSource,
                                         final CallbackInfo ci) {
        CosmeticView.exitEntity();
    }

    /**
     * TAIL places the call before the final return of method_62207, after vanilla's own work
     * there.
     */
    @Inject(
            method = "method_62207",
            at = @At("TAIL")
    )
    private void polyplus$renderCosmeticEffects(final class_4587 poseStack, final class_4597.class_4598 bufferSource,
                                                final class_4184 camera, final class_9779 deltaTracker,
                                                final List<class_1297> entities, final CallbackInfo ci) {
        // Draws into the buffer source vanilla used for this pass, with the pose stack as it
        // stands at the end of the method.
        CosmeticEffects.render(poseStack, bufferSource);
    }
}
