/*
 * Checks nested resource pack discovery on two game versions. The modern case scans a folder
 * through FolderRepositorySource, whose mixin handler runs at the end of the scan. The 1.8.9 case
 * runs the listing, naming and icon handlers on anonymous subclasses whose fields are set by hand
 * to match one repository. Two helpers build minimal packs: a folder holding pack.mcmeta, or a zip
 * holding that single entry.
 */
package org.melmevik.polyplus.mixin.client

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.repository.FolderRepositorySource
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.world.level.validation.DirectoryValidator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable
import java.awt.image.BufferedImage
import java.io.File
import net.minecraft.unmapped.C_02398648
import net.minecraft.unmapped.C_81137139
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.melmevik.polyplus.mixin.field
import org.melmevik.polyplus.mixin.handler

class NestedPacksTest {
    /**
     * JUnit gives each case a fresh, empty folder here and deletes it afterwards.
     */
    @TempDir
    lateinit var packs: Path

    /**
     * A second folder, outside the packs folder, that serves as the target of the forbidden link.
     */
    @TempDir
    lateinit var outside: Path

    private fun folderPack(dir: Path) {
        // The description is the folder name, and the file alone makes the folder count as a pack.
        dir.createDirectories().resolve("pack.mcmeta").writeText("""{"pack":{"description":"${dir.fileName}"}}""")
    }

    private fun zipPack(file: Path) {
        // use closes the stream, which finishes the zip archive.
        ZipOutputStream(Files.newOutputStream(file)).use {
            it.putNextEntry(ZipEntry("pack.mcmeta"))
            it.write("""{"pack":{"description":"zip"}}""".toByteArray())
        }
    }

    @Test
    fun `packs in subfolders are listed with relative ids, but not inside packs, hidden folders, cycles or forbidden links`() {
        folderPack(packs.resolve("top"))
        folderPack(packs.resolve("sub/a"))
        // inner sits inside pack a, so it must not be listed.
        folderPack(packs.resolve("sub/a/inner"))
        zipPack(packs.resolve("sub/deep").createDirectories().resolve("b.zip"))
        // It sits under a dot folder, so it is skipped.
        folderPack(packs.resolve("sub/.hidden/c"))
        // six sits seven levels below the packs folder and is listed; seven, one level deeper, is
        // not.
        folderPack(packs.resolve("d1/d2/d3/d4/d5/d6/six"))
        folderPack(packs.resolve("d1/d2/d3/d4/d5/d6/d7/seven"))
        // sub/loop points back at sub, a cycle the scan must not follow forever or list twice.
        Files.createSymbolicLink(packs.resolve("sub/loop"), packs.resolve("sub"))
        folderPack(outside.resolve("e"))
        // The link points outside, so the validator's glob rejects it and e is not listed.
        Files.createSymbolicLink(packs.resolve("sub/linked"), outside)

        // Links may only point inside the packs folder.
        val validator = DirectoryValidator(FileSystems.getDefault().getPathMatcher("glob:$packs/**"))
        val found = mutableListOf<String>()
        // The source's scan runs the mixin's handler at its tail, on the source's own fields.
        FolderRepositorySource(packs, PackType.CLIENT_RESOURCES, PackSource.DEFAULT, validator).loadPacks { found += it.id }

        // Sorting makes the check independent of scan order; each id is file/ plus the path
        // relative to the packs folder.
        assertEquals(
            listOf("file/d1/d2/d3/d4/d5/d6/six", "file/sub/a", "file/sub/deep/b.zip", "file/top"),
            found.sorted(),
        )
    }

    @Test
    fun `on 1_8_9 nested packs follow the top ones, are named by their path, and a pack without an icon shows the default one`() {
        folderPack(packs.resolve("top"))
        folderPack(packs.resolve("pvp/blue"))
        zipPack(packs.resolve("pvp/deep").createDirectories().resolve("red.zip"))
        // A small image whose identity is checked at the end.
        val defaultIcon = BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB)
        // The object's m_56983715 hands back defaultIcon.
        val repository = C_02398648(packs.toFile(), object : C_81137139 {
            override fun m_56983715() = defaultIcon
        })

        // The handler at the return of the repository's file listing, on the same repository's fields.
        val listing = object : PackResourcePacksMixin() {}
        // The listing mixin gets the same folder as the repository, and the same static value.
        listing.field("f_30799771", packs.toFile())
        listing.field("f_60111273", C_02398648.f_60111273)
        // Cancellable and seeded with the repository's own listing, which the handler then
        // extends.
        val files = CallbackInfoReturnable<List<File>>("m_30972366", true, repository.m_30972366())
        listing.handler("polyplus\$discoverNestedPacks", files)
        // Top-level packs come first, then nested ones; paths are compared with forward slashes.
        assertEquals(listOf("top", "pvp/blue", "pvp/deep/red.zip"), files.returnValue.map { it.relativeTo(packs.toFile()).invariantSeparatorsPath })

        // Gives an entry mixin the pack's file and the repository.
        fun <T : Any> entry(mixin: T, path: String) = mixin.apply {
            field("f_17750045", packs.resolve(path).toFile())
            field("f_70116942", repository)
        }
        val name = CallbackInfoReturnable<String>("m_46157105", true)
        entry(object : PackUnopenedPackMixin() {}, "pvp/blue").handler("polyplus\$nestedName", name)
        // A nested pack is named by its path below the packs folder.
        assertEquals("pvp/blue", name.returnValue)
        // A pack right in the folder keeps the game's own name.
        val topName = CallbackInfoReturnable<String>("m_46157105", true)
        entry(object : PackUnopenedPackMixin() {}, "top").handler("polyplus\$nestedName", topName)
        // Not cancelled, so the game's own name stands.
        assertFalse(topName.isCancelled)

        // blue has no pack.png: read again, it still has none, so the default pack's icon is drawn.
        val icon = entry(object : MixinUnopenedPack() {}, "pvp/blue").handler("polyplus\$defaultIconWhenMissing", null)
        // This is the very instance the repository's default icon returns, so pvp/blue fell back
        // to it.
        assertSame(defaultIcon, icon)
    }
}
