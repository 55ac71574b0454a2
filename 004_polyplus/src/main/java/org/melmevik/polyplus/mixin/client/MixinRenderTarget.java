package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_06196994;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares no members, so C_06196994 is left unchanged.
 */
@Mixin(C_06196994.class)
public class MixinRenderTarget {
}
