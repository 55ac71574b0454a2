package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_29144146;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin; it adds and changes nothing in C_29144146.
 */
@Mixin(C_29144146.class)
public class MixinIntegratedServer {
}
