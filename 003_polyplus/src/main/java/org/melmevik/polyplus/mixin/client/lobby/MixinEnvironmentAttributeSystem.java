/*
 * Post-processes the values computed by method_75696 of class_12205, handing each one to LobbySky
 * while the lobby terrain is active.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_12197;
import net.minecraft.class_12205;
import net.minecraft.class_12211;
import net.minecraft.class_243;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_12205.class)
public class MixinEnvironmentAttributeSystem {
    /**
     * Lets the lobby sky adjust environment attribute values while the lobby terrain is active.
     */
    @Inject(
        method = "method_75696(Lnet/minecraft/class_12197;Lnet/minecraft/class_243;Lnet/minecraft/class_12211;)Ljava/lang/Object;",
        at = @At("RETURN"),
        cancellable = true
    )
    private void polyplus$livingSky(
        class_12197<?> attribute,
        class_243 cameraPos,
        class_12211 interpolator,
        CallbackInfoReturnable<Object> cir
    ) {
        // cancellable is needed for setReturnValue to take effect. Because this runs at RETURN,
        // getReturnValue holds the computed value, and LobbySky also receives the attribute so it
        // can treat each attribute on its own terms. cameraPos and interpolator are not used here.
        if (LobbyScene.terrainActive()) {
            cir.setReturnValue(LobbySky.adjust(attribute, cir.getReturnValue()));
        }
    }
}
