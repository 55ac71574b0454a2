/*
 * Reads the backend field that a GpuDevice holds.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuDeviceBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the device's live backend. */
@Mixin(GpuDevice.class)
public interface NameplateDeviceBackendAccessor {
    @Accessor("backend")
    GpuDeviceBackend polyplus$backend();
}
