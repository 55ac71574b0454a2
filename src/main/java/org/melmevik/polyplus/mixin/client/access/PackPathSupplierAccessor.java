/*
 * Reads the directory Path behind a PathPackResources supplier, targeted by its binary
 * nested-class name.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private {@code PathPackResources.PathResourcesSupplier#content} directory. */
@Mixin(targets = "net.minecraft.server.packs.PathPackResources$PathResourcesSupplier")
public interface PackPathSupplierAccessor {
    /**
     * Returns the stored Path as it is; the path is not resolved or checked.
     */
    @Accessor("content")
    Path polyplus$content();
}
