/*
 * Wraps C_95503740.m_94760620 so CosmeticSoundLibrary.pool is asked first for each location. A
 * non-null result is returned without running vanilla's method, and null falls through to the
 * original with the same location.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_86074376;
import net.minecraft.unmapped.C_95503740;

import org.melmevik.polyplus.client.cosmetics.render.CosmeticSoundLibrary;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Returns our own {@link C_86074376} for cosmetic sound ids, falling back to vanilla otherwise.
 */
@Mixin(C_95503740.class)
public class MixinCosmeticSoundPool {
    @WrapMethod(method = "m_94760620")
    private C_86074376 polyplus$cosmeticSound(C_22168528 location, Operation<C_86074376> original) {
        C_86074376 owned = CosmeticSoundLibrary.pool(location);
        return owned != null ? owned : original.call(location);
    }
}
