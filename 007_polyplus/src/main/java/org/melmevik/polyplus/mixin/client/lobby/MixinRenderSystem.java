/*
 * Replaces the class_10156 argument of RenderSystem.setShader on entry, so each call sets whatever
 * LobbyPipelines.shader returns for it, and the call is unchanged when that method hands back its
 * input.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10156;

import org.melmevik.polyplus.client.lobby.LobbyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(RenderSystem.class)
public class MixinRenderSystem {
    @ModifyVariable(method = "setShader(Lnet/minecraft/class_10156;)Lnet/minecraft/class_5944;",
            at = @At("HEAD"), argsOnly = true)
    private static class_10156 polyplus$lobbyShader(class_10156 original) {
        return LobbyPipelines.shader(original);
    }
}
