/*
 * Wraps nine static methods of class_757 that each return a class_5944 shader, handing every
 * returned shader to LobbyPipelines. The shader LobbyPipelines returns is what the caller actually
 * receives. Six targets map to their own LobbyPipelines method; three share
 * LobbyPipelines.hologram.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.melmevik.polyplus.client.lobby.LobbyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_757.class)
public class MixinRenderSystem {

    /**
     * No terrain check is made in this class, unlike the other lobby hooks. Every call of each
     * target therefore reaches LobbyPipelines together with the original shader.
     */
    @ModifyReturnValue(method = "method_34495", at = @At("RETURN"))
    private static class_5944 polyplus$solid(class_5944 original) {
        return LobbyPipelines.solid(original);
    }

    @ModifyReturnValue(method = "method_34496", at = @At("RETURN"))
    private static class_5944 polyplus$cutoutMipped(class_5944 original) {
        return LobbyPipelines.cutoutMipped(original);
    }

    @ModifyReturnValue(method = "method_34497", at = @At("RETURN"))
    private static class_5944 polyplus$cutout(class_5944 original) {
        return LobbyPipelines.cutout(original);
    }

    @ModifyReturnValue(method = "method_34498", at = @At("RETURN"))
    private static class_5944 polyplus$translucent(class_5944 original) {
        return LobbyPipelines.translucent(original);
    }

    @ModifyReturnValue(method = "method_34532", at = @At("RETURN"))
    private static class_5944 polyplus$tripwire(class_5944 original) {
        return LobbyPipelines.tripwire(original);
    }

    @ModifyReturnValue(method = "method_34504", at = @At("RETURN"))
    private static class_5944 polyplus$entity(class_5944 original) {
        return LobbyPipelines.entity(original);
    }

    /**
     * method_34502, method_34503 and method_34508 all route to LobbyPipelines.hologram. Each of
     * the three targets receives whatever that one method returns for its own original.
     */
    @ModifyReturnValue(method = "method_34502", at = @At("RETURN"))
    private static class_5944 polyplus$hologramSolid(class_5944 original) {
        return LobbyPipelines.hologram(original);
    }

    @ModifyReturnValue(method = "method_34503", at = @At("RETURN"))
    private static class_5944 polyplus$hologramCutout(class_5944 original) {
        return LobbyPipelines.hologram(original);
    }

    @ModifyReturnValue(method = "method_34508", at = @At("RETURN"))
    private static class_5944 polyplus$hologramTranslucent(class_5944 original) {
        return LobbyPipelines.hologram(original);
    }
}
