// Stand-in for Minecraft's data pack sources (host class, not rebuilt): the built-in vanilla data
// pack (the stand-in's game data is built in, so it holds no files) and a repository of the data
// pack folders under a directory.
package net.minecraft.server.packs.repository

import java.io.InputStream
import java.nio.file.Path
import net.minecraft.server.packs.PackResources
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.resources.IoSupplier
import net.minecraft.world.level.validation.DirectoryValidator

object ServerPacksSource {
    /** The vanilla data pack. */
    class VanillaPack : PackResources {
        override fun getRootResource(vararg path: String): IoSupplier<InputStream>? = null

        override fun close() {}

        override fun location() = net.minecraft.server.packs.PackLocationInfo("vanilla", net.minecraft.network.chat.Component.literal("Vanilla"), PackSource.BUILT_IN, java.util.Optional.empty<Any>())

        /** The pack with all its data. */
        fun fullResources(): PackResources = this
    }

    @JvmStatic
    fun createVanillaPackSource(): VanillaPack = VanillaPack()

    @JvmStatic
    fun createPackRepository(directory: Path, validator: DirectoryValidator): PackRepository =
        PackRepository(FolderRepositorySource(directory, PackType.SERVER_DATA, PackSource.WORLD, validator))
}
