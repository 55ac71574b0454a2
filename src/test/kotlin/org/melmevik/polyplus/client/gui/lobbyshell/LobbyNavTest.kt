package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** M2: the lobby's navigation offers every page it holds and doesn't hide; each opens from there; Social once the player consents. */
class LobbyNavTest {
    @Test
    fun `the nav's tabs open the Stats, News and Events pages and lead back to Play, and Social shows as the player consents`() {
        client()
        val tourSeen = PolyPlusLobbyConfig.tourSeen
        PolyPlusLobbyConfig.tourSeen = true
        try {
            onboarded {
                val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
                Minecraft.getInstance().setScreen(screen)
                val terms = PolyPlusConfig.acceptedTermsVersion
                PolyPlusConfig.acceptedTermsVersion = ""
                drawn({ screen.HostContent() }) {
                    // The lobby settles (its first frames lay it out again), then the player agrees.
                    repeat(10) { assertFalse(shows(LobbyPage.Social.spokenName)); Thread.sleep(50) }
                    PolyPlusConfig.acceptedTermsVersion = terms
                    val deadline = System.currentTimeMillis() + 5_000
                    while (!shows(LobbyPage.Social.spokenName) && System.currentTimeMillis() < deadline) Thread.sleep(50)
                    assertTrue(shows(LobbyPage.Social.spokenName))
                    for (page in listOf(LobbyPage.Stats, LobbyPage.News, LobbyPage.Events, LobbyPage.Home)) {
                        click(page.spokenName)
                        assertEquals(page, screen.lobby.page)
                    }
                }
            }
        } finally {
            PolyPlusLobbyConfig.tourSeen = tourSeen
            Minecraft.getInstance().setScreen(null)
        }
    }
}
