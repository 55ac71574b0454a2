/*
 * Drives the integrated server's world options through the compact pause screen, checked against
 * the running server. Each test launches a singleplayer world and opens PauseScreen through
 * openThroughGui, which must yield a OneClientPauseScreen. From there it opens the world options
 * shell and changes one item of the shell's session. It then clicks Apply and checks the server.
 * The session is read from the shell's private field by reflection, and its sections are flattened
 * so items can be found by key. Both tests restore the pause style, clear the player, unload the
 * level and close the screen in finally, so the next test starts without a world.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.screens.click
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.settings.SettingKind
import org.melmevik.polyplus.mixin.fieldValue

/** The pause menu opens the world options; a changed setting reaches the world's server on Apply. */
class WorldOptionsTest {
    @Test
    fun `world options open from the pause menu and apply a change to the world`() {
        val minecraft = client()
        // The style is read before the try so finally can put back whatever the shared config
        // held.
        val style = PolyPlusPauseConfig.pauseScreenStyle
        // Launching first makes singleplayerServer non-null, which the !! below relies on.
        minecraft.launchIntegratedServer("sp3", "SP3", null)
        minecraft.player = LocalPlayer()
        val server = minecraft.singleplayerServer!!
        try {
            // COMPACT is what makes openThroughGui hand back a OneClientPauseScreen, which the
            // next assertion checks.
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.COMPACT
            val pause = openThroughGui(PauseScreen(true))
            assertTrue(pause is OneClientPauseScreen, "opened: $pause")
            (pause as OneClientPauseScreen).openWorldOptions()
            val shell = minecraft.screen
            assertTrue(shell is WorldOptionsShell, "opened: $shell")

            // session is a field of the shell read by reflection, so renaming that field breaks
            // this lookup.
            val session = shell!!.fieldValue("session") as WorldOptionsSession
            // first throws NoSuchElementException if no Setting item has the key allowCommands,
            // which fails the test.
            val commands = session.sections().flatMap { it.items }.filterIsInstance<OptionsItem.Setting>()
                .first { it.row.key == "allowCommands" }.row.kind as SettingKind.Toggle
            // Reading the current value lets the test flip it either way, e.g. false becomes true,
            // so it does not depend on the world's default.
            val before = server.worldData.isAllowCommands
            commands.set(!before)
            click(shell, "Apply")
            assertEquals(!before, server.worldData.isAllowCommands)
            // Apply must return to the very pause screen instance that opened the shell, not a new
            // one.
            assertSame(pause, minecraft.screen)
        } finally {
            PolyPlusPauseConfig.pauseScreenStyle = style
            minecraft.player = null
            // Loading a null level unloads the world so the next test can launch its own.
            minecraft.loadLevel(null, "test")
            minecraft.gui.setScreen(null)
        }
    }

    @Test
    fun `a world not open to LAN offers a free port, and Open to LAN opens it there`() {
        val minecraft = client()
        // A separate save keeps this world apart from the first test's.
        minecraft.launchIntegratedServer("sp3lan", "SP3 LAN", null)
        minecraft.player = LocalPlayer()
        val server = minecraft.singleplayerServer!!
        val style = PolyPlusPauseConfig.pauseScreenStyle
        try {
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.COMPACT
            val pause = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
            pause.openWorldOptions()
            val shell = minecraft.screen!!
            val items = (shell.fieldValue("session") as WorldOptionsSession).sections().flatMap { it.items }
            // The port item's value is a string; the next check parses it and requires it within
            // PORT_MIN..PORT_MAX, so a blank or non-numeric value fails.
            val port = items.filterIsInstance<OptionsItem.Number>().first { it.key == "port" }.value
            assertTrue(port.toIntOrNull()?.let { it in MultiplayerPlatform.PORT_MIN..MultiplayerPlatform.PORT_MAX } == true, "the port shown: $port")
            (items.filterIsInstance<OptionsItem.Setting>().first { it.row.key == "published" }.row.kind as SettingKind.Toggle).set(true)
            click(shell, "Apply")
            // The server must open on exactly the port shown, e.g. a shown 25570 must give
            // server.port 25570.
            assertEquals(port.toInt(), server.port)
        } finally {
            // unpublishServer comes first in finally so the LAN listener is stopped even when an
            // assertion above fails.
            server.unpublishServer()
            PolyPlusPauseConfig.pauseScreenStyle = style
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            minecraft.gui.setScreen(null)
        }
    }
}
