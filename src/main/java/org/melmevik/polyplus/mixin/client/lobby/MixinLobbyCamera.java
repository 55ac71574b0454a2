package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Polyplus: while the lobby holds a rig, the camera is placed at the rig's
/// eyes with its view rotation on every update.
@Mixin(value = Camera.class, priority = 2000)
public abstract class MixinLobbyCamera {
    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    protected abstract void setPosition(Vec3 position);

    /// Applied just before the FOV is calculated in `update`.
    @Inject(method = "update", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;calculateFov(F)F"))
    private void polyplus$holdLobbyView(DeltaTracker deltaTracker, CallbackInfo ci) {
        // This runs just before the calculateFov call, so the rig's view is in place when the FOV
        // is computed.
        polyplus$hold(((Camera) (Object) this).getCameraEntityPartialTicks(deltaTracker));
    }

    @Unique
    private void polyplus$hold(float alpha) {
        Entity rig = LobbyScene.heldRig();
        // With no held rig, the vanilla camera placement stays.
        if (rig == null) {
            return;
        }

        // The camera is marked as not detached, since it now sits at the rig's eyes.
        detached = false;
        setRotation(rig.getViewYRot(alpha), rig.getViewXRot(alpha));
        setPosition(rig.getEyePosition(alpha));
    }
}
