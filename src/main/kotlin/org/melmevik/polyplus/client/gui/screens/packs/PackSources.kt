package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path

import net.minecraft.server.packs.FilePackResources
import net.minecraft.server.packs.PathPackResources
import net.minecraft.server.packs.repository.Pack

import org.melmevik.polyplus.mixin.client.access.PackFileSupplierAccessor
import org.melmevik.polyplus.mixin.client.access.PackPathSupplierAccessor
import org.melmevik.polyplus.mixin.client.access.PackResourcesAccessor

/**
 * Resolves a loaded [Pack] to its file-system [Path].
 *
 * The root is kept in the pack's resources supplier, which is read through accessors.
 * Returns null for other supplier kinds or when reading the root fails.
 */
object PackSources {

    /**
     * runCatching turns any failure into null: a failed accessor cast or a throwing root read.
     */
    fun pathOf(pack: Pack): Path? = runCatching {
        // The cast relies on the accessor being applied to Pack; if it is not, the cast throws and
        // the result is null.
        val supplier = (pack as PackResourcesAccessor).`polyplus$resources`()
        when (supplier) {
            // A directory pack.
            is PathPackResources.PathResourcesSupplier ->
                (supplier as PackPathSupplierAccessor).`polyplus$content`()
            // A ZIP pack.
            is FilePackResources.FileResourcesSupplier ->
                (supplier as PackFileSupplierAccessor).`polyplus$content`()?.toPath()
            else -> null
        }
    }.getOrNull()
}
