package org.melmevik.polyplus.mixin.client;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares no members, so it changes nothing in class_310.
 */
@Mixin(class_310.class)
public class MixinLevelLoadingProgress {
}
