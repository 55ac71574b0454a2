/*
 * Reads the File behind a FilePackResources supplier, the archive its pack resources come from.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.io.File;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private {@code FilePackResources.FileResourcesSupplier#content} file. */
@SuppressWarnings("unused")
@Mixin(targets = "net.minecraft.server.packs.FilePackResources$FileResourcesSupplier")
public interface PackFileSupplierAccessor {
    /**
     * Returns the stored File as it is; the path is not resolved or checked.
     */
    @Accessor("content")
    File polyplus$content();
}
