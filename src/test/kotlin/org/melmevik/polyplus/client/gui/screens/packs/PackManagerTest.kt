/*
 * Tests the pack manager that replaces the game's PackSelectionScreen when custom settings are on.
 * Each test writes folders under the resource pack directory, opens the vanilla screen through
 * openThroughGui and reads the PackSession from the resulting screen's private session field. It
 * then drives the session directly or through drawn clicks and drags. Deletions and commits are
 * awaited with tickUntil, and each finally block restores the setting, cleans up its folders and
 * selection and clears the screen.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.ui.geometry.Offset
import java.nio.file.Files
import net.minecraft.client.gui.screens.packs.PackSelectionScreen
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.mixin.fieldValue

/** The game's pack screen opens as the pack manager; a pack is deleted there, and one turned on is handed on when it is done. */
class PackManagerTest {
    @Test
    fun `the pack screen opens as the pack manager, which deletes a pack and commits a pack turned on`() {
        val minecraft = client()
        val custom = PolyPlusScreensConfig.customSettings
        // Each test's folders start with its own prefix, so filters and cleanup touch only its
        // packs.
        val folder = minecraft.resourcePackDirectory.resolve("PK1 Glow")
        val old = folder.resolveSibling("PK1 Old")
        for (pack in listOf(folder, old)) {
            Files.createDirectories(pack)
            // Only pack.mcmeta is written; after the reload the folders appear with ids of the
            // form file/ plus the folder name, as the ids below expect.
            Files.writeString(pack.resolve("pack.mcmeta"), """{"pack":{"pack_format":69,"description":"PK1"}}""")
        }
        // Stays null until the screen's callback runs, which records the selected ids it was
        // handed.
        var committed: List<String>? = null
        try {
            PolyPlusScreensConfig.customSettings = true
            // The repository is reloaded so it lists the folders just written.
            val repository = minecraft.resourcePackRepository.apply { reload() }
            val vanilla = PackSelectionScreen(repository, { committed = it.selectedIds.toList() }, minecraft.resourcePackDirectory, Component.translatable("resourcePack.title"))
            val screen = openThroughGui(vanilla)
            assertTrue(screen is PackShellScreen, "opened: $screen")

            // session is private and read by reflection, so the test can ask for a delete and
            // select a pack without clicking through the list.
            val session = screen!!.fieldValue("session") as PackSession
            // The confirmation shows over the manager (it sat beside the body, with no height) and deletes the pack.
            session.askDelete(session.available().filter { it.id == "file/PK1 Old" })
            drawn({ screen.HostContent() }) {
                assertTrue(bounds("Delete").height > 0)
                // clickOnly picks the button whose only label is Delete, not a scrim whose merged
                // text also contains it.
                clickOnly("Delete")
            }
            // The folder is removed later, so the test ticks until it is gone.
            assertTrue(tickUntil { !Files.exists(old) }, "not deleted")
            // Glow is selected and the screen is left through back; the selection should reach the
            // callback given to PackSelectionScreen.
            session.select(session.available().first { it.id == "file/PK1 Glow" })
            (screen as PackShellScreen).back() // Done
            assertTrue(tickUntil { committed != null }, "nothing committed")
            assertTrue("file/PK1 Glow" in committed!!, "committed: $committed")
        } finally {
            PolyPlusScreensConfig.customSettings = custom
            // The commit may have turned Glow on in the real repository, so it is deselected
            // before its folder is deleted.
            minecraft.resourcePackRepository.setSelected(minecraft.resourcePackRepository.selectedIds - "file/PK1 Glow")
            listOf(folder, old).forEach { it.toFile().deleteRecursively() }
            minecraft.gui.setScreen(null)
        }
    }

    @Test
    fun `a pack dragged from Available lands in Selected, and a drag within Selected reorders it`() {
        val minecraft = client()
        val custom = PolyPlusScreensConfig.customSettings
        val packs = listOf("PK8 Alpha", "PK8 Beta").map { minecraft.resourcePackDirectory.resolve(it) }
        for (pack in packs) {
            Files.createDirectories(pack)
            Files.writeString(pack.resolve("pack.mcmeta"), """{"pack":{"pack_format":69,"description":"PK8"}}""")
        }
        try {
            PolyPlusScreensConfig.customSettings = true
            val repository = minecraft.resourcePackRepository.apply { reload() }
            val screen = openThroughGui(PackSelectionScreen(repository, {}, minecraft.resourcePackDirectory, Component.translatable("resourcePack.title")))!!
            val session = screen.fieldValue("session") as PackSession
            // Keeps only this test's PK8 ids from the selection, in order, so other selected packs
            // don't affect the comparison.
            val chosen = { session.selected().map { it.id }.filter { it.startsWith("file/PK8") } }
            drawn({ screen.HostContent() }) {
                val selected = textBounds("Selected").first()
                // The drop point lies 40 px right of and 200 px below the Selected heading's
                // bounds, aimed inside that list.
                val into = Offset(selected.left + 40, selected.bottom + 200)
                drag(textBounds("PK8 Alpha").first().center, into)
                // Beta is dropped at the same point after Alpha, so it lands after Alpha.
                drag(textBounds("PK8 Beta").first().center, into)
                assertEquals(listOf("file/PK8 Alpha", "file/PK8 Beta"), chosen())
                // Beta, dropped on Alpha's upper half, goes before it.
                drag(textBounds("PK8 Beta").first().center, textBounds("PK8 Alpha").first().topCenter)
            }
            // Read after the scene closes; drawn drains queued UI work first, so the reorder has
            // settled.
            assertEquals(listOf("file/PK8 Beta", "file/PK8 Alpha"), chosen())
        } finally {
            PolyPlusScreensConfig.customSettings = custom
            // Leaves the selection as it was, minus the PK8 packs.
            minecraft.resourcePackRepository.setSelected(minecraft.resourcePackRepository.selectedIds.filterNot { it.startsWith("file/PK8") })
            packs.forEach { it.toFile().deleteRecursively() }
            minecraft.gui.setScreen(null)
        }
    }

    @Test
    fun `a folder with files in it is deleted once its confirmation is answered Delete`() {
        val minecraft = client()
        val custom = PolyPlusScreensConfig.customSettings
        val box = minecraft.resourcePackDirectory.resolve("PK10 Box")
        Files.createDirectories(box)
        // The folder holds a file but no pack.mcmeta, so deletion of a non-empty folder is tested.
        Files.writeString(box.resolve("notes.txt"), "PK10")
        try {
            PolyPlusScreensConfig.customSettings = true
            val repository = minecraft.resourcePackRepository.apply { reload() }
            val screen = openThroughGui(PackSelectionScreen(repository, {}, minecraft.resourcePackDirectory, Component.translatable("resourcePack.title")))!!
            val session = screen.fieldValue("session") as PackSession
            // children lists the top-level entries (empty path) among all packs; deleteFolder
            // raises the confirmation that the click below answers.
            session.deleteFolder(session.folders.children(session.selected() + session.available(), "").first { it.name == "PK10 Box" })
            drawn({ screen.HostContent() }) { clickOnly("Delete") }
            // The message shows session.dialog, so a failure shows what the dialog held while the
            // folder remained.
            assertTrue(tickUntil { !Files.exists(box) }, "not deleted, dialog: ${session.dialog}")
        } finally {
            PolyPlusScreensConfig.customSettings = custom
            box.toFile().deleteRecursively()
            minecraft.gui.setScreen(null)
        }
    }

    @Test
    fun `the More menu's New folder, where a folder can be added, opens the New folder dialog`() {
        val minecraft = client()
        val custom = PolyPlusScreensConfig.customSettings
        try {
            PolyPlusScreensConfig.customSettings = true
            // The repository is used as it is, with no reload or added packs.
            val screen = openThroughGui(PackSelectionScreen(minecraft.resourcePackRepository, {}, minecraft.resourcePackDirectory, Component.translatable("resourcePack.title")))!!
            drawn({ screen.HostContent() }) {
                click("More actions")
                // The reason a folder can't be added shows only while it can't.
                assertFalse(shows("Folders can only go 6 levels deep."))
                click("New folder")
                // The New folder dialog is recognised by its description text.
                assertTrue(shows("Creates a folder in your pack folder."))
            }
        } finally {
            PolyPlusScreensConfig.customSettings = custom
            minecraft.gui.setScreen(null)
        }
    }
}
