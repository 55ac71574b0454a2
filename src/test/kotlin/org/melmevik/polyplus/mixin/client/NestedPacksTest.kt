package org.melmevik.polyplus.mixin.client

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Consumer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.repository.FolderRepositorySource
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.world.level.validation.DirectoryValidator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class NestedPacksTest {
    @TempDir
    lateinit var packs: Path

    @TempDir
    lateinit var outside: Path

    private fun folderPack(dir: Path) {
        dir.createDirectories().resolve("pack.mcmeta").writeText("""{"pack":{"description":"${dir.fileName}"}}""")
    }

    private fun zipPack(file: Path) {
        ZipOutputStream(Files.newOutputStream(file)).use {
            it.putNextEntry(ZipEntry("pack.mcmeta"))
            it.write("""{"pack":{"description":"zip"}}""".toByteArray())
        }
    }

    @Test
    fun `packs in subfolders are listed with relative ids, but not inside packs, hidden folders, cycles or forbidden links`() {
        folderPack(packs.resolve("top"))
        folderPack(packs.resolve("sub/a"))
        folderPack(packs.resolve("sub/a/inner"))
        zipPack(packs.resolve("sub/deep").createDirectories().resolve("b.zip"))
        folderPack(packs.resolve("sub/.hidden/c"))
        folderPack(packs.resolve("d1/d2/d3/d4/d5/d6/six"))
        folderPack(packs.resolve("d1/d2/d3/d4/d5/d6/d7/seven"))
        Files.createSymbolicLink(packs.resolve("sub/loop"), packs.resolve("sub"))
        folderPack(outside.resolve("e"))
        Files.createSymbolicLink(packs.resolve("sub/linked"), outside)

        // Links may only point inside the packs folder.
        val validator = DirectoryValidator(FileSystems.getDefault().getPathMatcher("glob:$packs/**"))
        val found = mutableListOf<String>()
        val consumer = Consumer<Pack> { found += it.id }
        FolderRepositorySource(packs, PackType.CLIENT_RESOURCES, PackSource.DEFAULT, validator).loadPacks(consumer)

        // The mixin's handler at the tail of loadPacks, on the same source's fields.
        val mixin = object : PackFolderRepositorySourceMixin() {}
        for ((name, value) in listOf("folder" to packs, "packType" to PackType.CLIENT_RESOURCES, "packSource" to PackSource.DEFAULT, "validator" to validator)) {
            PackFolderRepositorySourceMixin::class.java.getDeclaredField(name).apply { isAccessible = true }.set(mixin, value)
        }
        PackFolderRepositorySourceMixin::class.java
            .getDeclaredMethod("polyplus\$loadNestedPacks", Consumer::class.java, CallbackInfo::class.java)
            .apply { isAccessible = true }
            .invoke(mixin, consumer, CallbackInfo("loadPacks", false))

        assertEquals(
            listOf("file/d1/d2/d3/d4/d5/d6/six", "file/sub/a", "file/sub/deep/b.zip", "file/top"),
            found.sorted(),
        )
    }
}
