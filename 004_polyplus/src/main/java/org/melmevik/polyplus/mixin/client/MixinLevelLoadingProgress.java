/*
 * Targets the Minecraft class but adds no fields, methods or injections.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public class MixinLevelLoadingProgress {
}
