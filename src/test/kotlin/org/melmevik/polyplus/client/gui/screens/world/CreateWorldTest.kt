package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui

/** SP2: the game's create-world screen opens as the stepped shell; the world named on its first step is created from its last. */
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
}
