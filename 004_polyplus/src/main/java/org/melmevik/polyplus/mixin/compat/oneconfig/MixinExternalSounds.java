/*
 * Wraps every call to Minecraft.m_16950819 made by any method of ExternalSounds and hands the call
 * to StartupSounds.reload together with the original operation, so StartupSounds decides whether
 * and how the real call runs.
 */
package org.melmevik.polyplus.mixin.compat.oneconfig;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;

import org.melmevik.polyplus.client.lobby.StartupSounds;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the resource reload that {@code ExternalSounds} triggers through {@link StartupSounds},
 * so that only sounds are reloaded.
 */
@Pseudo
@Mixin(targets = "org/melmevik/oneconfig/internal/ui/sound/ExternalSounds", remap = false)
public class MixinExternalSounds {

    /**
     * The target's own method names are not remapped, but the call target is.
     */
    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;m_16950819()V", remap = true),
        remap = false,
        require = 0,
        expect = 0
    )
    private static void polyplus$reloadOnlySounds(Minecraft instance, Operation<Void> original) {
        // The original operation is passed in rather than called here.
        StartupSounds.reload(instance, original);
    }
}
