/*
 * Reads the ResourcesSupplier a Pack opens its resources through.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Pack}'s resource supplier. */
@Mixin(Pack.class)
public interface PackResourcesAccessor {
    /**
     * When the supplier is a file or path supplier, casting it to the matching accessor yields its
     * location.
     */
    @Accessor("resources")
    Pack.ResourcesSupplier polyplus$resources();
}
