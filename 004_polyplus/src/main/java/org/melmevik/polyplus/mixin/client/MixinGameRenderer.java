/*
 * Applies to C_03140863 but adds and changes nothing in it.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_03140863;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(C_03140863.class)
public class MixinGameRenderer {
}
