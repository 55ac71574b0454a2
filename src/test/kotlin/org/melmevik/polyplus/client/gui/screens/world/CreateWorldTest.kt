package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.click
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerWorld

/** The game's create-world screen opens as the stepped shell; the world named on its first step is created from its last. */
class CreateWorldTest {
    @Test
    fun `the create world screen opens as the stepped shell, which creates the named world`() {
        val minecraft = client()
        try {
            CreateWorldScreen.openFresh(minecraft) { minecraft.setScreen(null) }
            val shell = openThroughGui(minecraft.screen)
            assertTrue(shell is CreateWorldShell, "opened: $shell")
            drawn({ shell!!.HostContent() }) {
                type(0, "Island")
                click("Next")
                click("Next")
                // The modal shell's title is "Create world" too: the button is the control labelled just so.
                clickOnly("Create world")
            }
            assertEquals("Island", minecraft.singleplayerServer?.worldData?.levelName)
        } finally {
            minecraft.loadLevel(null, "test")
            minecraft.gui.setScreen(null)
            WorldRoutes.forget()
        }
    }

    /** The world's name and game mode go into its level.dat as it saves, which the world lists read. */
    @Test
    fun `a Creative world created is listed with its name and mode once saved`() {
        val minecraft = client()
        var folder: String? = null
        try {
            CreateWorldScreen.openFresh(minecraft) { minecraft.setScreen(null) }
            val shell = openThroughGui(minecraft.screen)!!
            drawn({ shell.HostContent() }) {
                type(0, "Test Creative")
                click("Survival")
                click("Creative")
                click("Next")
                click("Next")
                clickOnly("Create world")
            }
            val server = minecraft.singleplayerServer!!
            folder = server.folder
            // Leaving the world stops its server, which saves the world as it ends.
            minecraft.loadLevel(null, "test")
            server.getRunningThread().join(10_000)
            val summary = minecraft.levelSource.let { it.loadLevelSummaries(it.findLevelCandidates()).join() }.first { it.levelId == folder }
            // The lobby's Singleplayer page's row, and the game's Select World screen's.
            SingleplayerWorld(summary).let { assertEquals("Test Creative" to "Creative", it.name to it.gameMode) }
            click(SelectWorldScreen(TitleScreen()).also { it.init(minecraft, 320, 240) }, "Test Creative · Creative Mode")
        } finally {
            minecraft.loadLevel(null, "test")
            minecraft.gui.setScreen(null)
            WorldRoutes.forget()
            folder?.let { minecraft.levelSource.getBaseDir().resolve(it).toFile().deleteRecursively() }
        }
    }
}
