/*
 * After method_19321 finishes, this mixin overwrites the camera's rotation and position whenever
 * LobbyScene.heldRig() returns an entity. It uses that entity's values at the same partialTicks.
 * With no rig, the result of method_19321 is left untouched.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_4184.class, priority = 2000)
public abstract class MixinLobbyCamera {
    @Shadow
    private boolean field_18719;

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Shadow
    protected abstract void method_19322(class_243 position);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void polyplus$holdLobbyView(class_1937 level, class_1297 entity, boolean detached, boolean mirrored,
            float partialTicks, CallbackInfo ci) {
        polyplus$hold(partialTicks);
    }

    @Unique
    private void polyplus$hold(float partialTicks) {
        class_1297 rig = LobbyScene.heldRig();
        if (rig == null) {
            return;
        }
        // field_18719 is forced false on every held frame, before rotation and position are
        // written.
        field_18719 = false;
        // Yaw, pitch and position all come from the rig at the one partialTicks value, so the
        // three stay consistent within a frame.
        method_19325(rig.method_5705(partialTicks), rig.method_5695(partialTicks));
        method_19322(rig.method_5836(partialTicks));
    }
}
