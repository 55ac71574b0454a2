package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the camera on the lobby's held rig after each camera setup.
 */
@Mixin(value = class_4184.class, priority = 2000)
public abstract class MixinLobbyCamera {
    @Shadow
    private boolean field_18719;

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Shadow
    protected abstract void method_19322(class_243 position);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void polyplus$holdLobbyView(class_1922 level, class_1297 entity, boolean detached, boolean thirdPersonReverse, float partialTicks, CallbackInfo ci) {
        // At TAIL the rig overrides whatever the setup just computed.
        this.polyplus$hold(partialTicks);
    }

    /**
     * Puts the camera in first person at the rig's rotation and eye position, if there is a rig.
     */
    @Unique
    private void polyplus$hold(float partialTicks) {
        class_1297 rig = LobbyScene.heldRig();
        // With no rig the camera keeps what the original setup set.
        if (rig == null) return;
        // field_18719 is set false every time a rig is held.
        this.field_18719 = false;
        // Rotation is applied before position, and both are read at partialTicks so the view
        // matches this frame's interpolation.
        this.method_19325(rig.method_5705(partialTicks), rig.method_5695(partialTicks));
        this.method_19322(rig.method_5836(partialTicks));
    }
}
