/*
 * Fakes an installed mod and a problem list served by the local services, starts online services
 * with the vanilla title screen up, and checks that the mod is flagged and its warning screen
 * opens. The list matches the mod by name and author regardless of case, as "laggy mod" by
 * "someone" finds Laggy Mod by Someone. The same warning is then shown inside the lobby, and
 * pressing OK there clears the warnings. The main menu choice, the warning state, the screen and
 * the temporary jar are all restored afterwards.
 */
package org.melmevik.polyplus.client.features

import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.api.metadata.Person
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.LocalServices
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.BadModsScreen
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.drawn

/** Once online services start, an installed mod on the problem list is warned about over the title screen and over the lobby. */
class BadModsTest {
    @Test
    fun `an installed mod on the problem list opens its warning over the title screen, and the lobby draws it over itself`() {
        // A real temporary file gives the mod container a path; the finally block deletes it.
        val jar = Files.createTempFile("laggy", ".jar")
        FabricLoader.getInstance().addMod(
            ModContainer(ModMetadata("laggymod", "Laggy Mod", "1.0", listOf(Person("Someone"))), listOf(jar)),
        )
        // The route returns two entries, and only the second one matches the installed mod.
        LocalServices.routes["GET /modlists/oneclient/bad-mods.json"] = {
            """{"bad-mods":[{"name":"Other Mod"},{"name":"laggy mod","author":"someone"}]}"""
        }
        val choice = PolyPlusMainMenuConfig.mainMenu
        // With the vanilla menu the warning is expected to open as its own screen over the title
        // screen.
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
        try {
            SignedInBackend().use {
                val minecraft = Minecraft.getInstance()
                minecraft.setScreen(TitleScreen())
                PolyPlusClient.startOnlineServices()
                // The list is fetched in the background, so the test polls for up to ten seconds
                // in 20 ms steps.
                val deadline = System.currentTimeMillis() + 10_000
                while (BadMods.warnings.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
                assertEquals(listOf("laggymod"), BadMods.warnings.map { it.id })
                minecraft.tick() // the frame's end queues the warning screen
                // A second tick lets the queued warning screen actually open.
                minecraft.tick()
                assertTrue(minecraft.screen is BadModsScreen, "screen: ${minecraft.screen}")
                // With the lobby as the menu, the lobby's root shows the same warning; OK dismisses it.
                PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
                onboarded { drawn({ PolyPlusLobbyScreen().HostContent() }) { clickOnly("OK") } }
                assertTrue(BadMods.warnings.isEmpty())
            }
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            // Clears any warnings still left if an assertion failed before OK was pressed.
            BadMods.dismiss()
            Minecraft.getInstance().setScreen(TitleScreen())
            Files.deleteIfExists(jar)
        }
    }
}
