package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path

import net.minecraft.server.packs.repository.PackDetector
import net.minecraft.world.level.validation.DirectoryValidator

/**
 * A detector that hands back the path it is given, for zip and directory packs alike.
 */
private class PassThroughPackDetector(validator: DirectoryValidator) : PackDetector<Path>(validator) {
    /**
     * Both kinds yield the raw path, so callers get the file or folder location without building a
     * pack.
     */
    override fun createZipPack(content: Path): Path = content

    override fun createDirectoryPack(content: Path): Path = content
}
