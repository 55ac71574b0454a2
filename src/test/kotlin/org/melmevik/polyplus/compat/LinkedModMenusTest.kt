/*
 * Checks LinkedModMenus against a fake Essential install. With no such mod its entries are empty.
 * Once essential is added to the loader, the pause screen's More panel and the lobby's bar show an
 * Essential group whose Friends & invites entry opens SocialMenu. The menu data is read lazily, so
 * readMenusAgain clears actions, displayName and openScreen after each change to what is
 * installed.
 */
package org.melmevik.polyplus.compat

import gg.essential.gui.friends.SocialMenu
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.multiplayer.ClientLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.pausescreen.MorePanel
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui

/** Essential's menus are linked from the pause screen and the lobby's bar while Essential is installed. */
class LinkedModMenusTest {
    private fun readMenusAgain() = readAgain(LinkedModMenus, "actions", "displayName", "openScreen")

    @Test
    fun `the pause screen and the lobby's bar list Essential's menus while it is installed and open the one picked`() {
        val minecraft = client()
        minecraft.loadLevel(ClientLevel(), "test")
        try {
            readMenusAgain()
            assertEquals(emptyList<LinkedModMenus.Entry>(), LinkedModMenus.entries, "not installed")

            FabricLoader.getInstance().addMod(ModContainer(ModMetadata("essential", "Essential", "1.3.5")))
            readMenusAgain()
            // The cast requires openThroughGui to hand back a OneClientPauseScreen for the vanilla
            // PauseScreen.
            val pause = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
            // The pause screen's More menu, its linked mod's entries under the mod's name.
            drawn({ MorePanel(pause, routes = true) }) {
                assertTrue(shows("Essential"))
                click("Friends & invites")
            }
            val friends = minecraft.screen as SocialMenu
            // Closing the friends menu must return to the pause screen it was opened from.
            friends.onClose()
            assertSame(pause, minecraft.screen)
            assertTrue(LinkedModMenus.Entry.Settings in LinkedModMenus.entries)

            // The lobby's bar: the mod's button opens the same menus.
            minecraft.loadLevel(null, "test")
            // tourSeen is set to true for the lobby part, and its earlier value is put back in
            // finally.
            val tourSeen = PolyPlusLobbyConfig.tourSeen
            PolyPlusLobbyConfig.tourSeen = true
            try {
                onboarded {
                    val lobby = MainMenuReplacement.create() as PolyPlusLobbyScreen
                    minecraft.setScreen(lobby)
                    drawn({ lobby.HostContent() }) { click("Essential"); click("Friends & invites") }
                }
                assertTrue(minecraft.screen is SocialMenu)
            } finally {
                PolyPlusLobbyConfig.tourSeen = tourSeen
            }
        } finally {
            // Uninstalling and reading again leave the entries empty for later tests; the level
            // and screen are cleared last.
            uninstall("essential")
            readMenusAgain()
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }
}
