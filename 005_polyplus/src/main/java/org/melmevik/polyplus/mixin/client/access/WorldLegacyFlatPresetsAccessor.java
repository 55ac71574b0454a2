/*
 * Mixin accessor that reads the static field f_60221099 of C_20463058 as an untyped list, so
 * callers must cast each element themselves.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.List;

import net.minecraft.unmapped.C_20463058;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the built-in flat world preset list. */
@Mixin(C_20463058.class)
public interface WorldLegacyFlatPresetsAccessor {

    @Accessor("f_60221099")
    static List<Object> polyplusPresets() {
        // Mixin replaces this body with the static field read, so the throw only runs if the mixin
        // was never applied.
        throw new AssertionError();
    }
}
