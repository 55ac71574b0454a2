/*
 * Targets the main client class but adds no injections or members.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public class MixinLevelLoadingProgress {
}
