/*
 * Applies a Mixin interface to C_39524089 that declares no members, so it adds nothing.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_39524089;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(C_39524089.class)
public interface MappedRegistryAccessor {
}
