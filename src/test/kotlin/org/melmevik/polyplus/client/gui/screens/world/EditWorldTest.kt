/*
 * Builds a throwaway world folder with an empty level.dat and opens the game's EditWorldScreen on
 * it, expecting the edit shell in its place. Typing a name and saving must report one change
 * through the screen's callback and write the name into the folder's level summary. Cleanup closes
 * the access before deleting the folder.
 */
package org.melmevik.polyplus.client.gui.screens.world

import java.nio.file.Files
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui

/** The game's edit-world screen opens as the edit shell; a name saved there renames the world through the screen. */
class EditWorldTest {
    @Test
    fun `the edit world screen opens as the edit shell, whose save renames the world`() {
        val minecraft = client()
        val folder = minecraft.levelSource.getBaseDir().resolve("sp2-edit")
        Files.createDirectories(folder)
        Files.writeString(folder.resolve("level.dat"), "")
        val access = minecraft.levelSource.createAccess("sp2-edit")
        // Collects each value the screen's callback reports; a single true means one saved change.
        val changed = mutableListOf<Boolean>()
        try {
            val screen = EditWorldScreen.create(minecraft, access) { changed += it }
            val shell = openThroughGui(screen)
            assertTrue(shell is EditWorldShell, "opened: $shell")
            drawn({ shell!!.HostContent() }) {
                type(0, "Harbour")
                click("Save")
            }
            assertEquals(listOf(true), changed)
            // The name is the world's level.dat's, which the world lists read.
            assertEquals("Harbour", access.getSummary().levelName)
        } finally {
            // The access is closed before its folder is deleted.
            access.close()
            folder.toFile().deleteRecursively()
            minecraft.gui.setScreen(null)
            WorldRoutes.forget()
        }
    }
}
