package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.Drawn
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** W1/W10: the lobby's marketplace lays the store out in the wardrobe grid, whose cards draw and take a click. */
class MarketplaceGridTest {
    @Test
    fun `the marketplace grid draws the store's cards`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(71, "hat", "Beret", "hat", bundle("manifest.json" to "{}"))
            onboarded {
                val ui = UiThread()
                val scene = ImageComposeScene(1600, 900, Density(1f), ui) { PolyPlusLobbyScreen(LobbyPage.Marketplace).HostContent() }
                try {
                    assertTrue(tickUntil { runCatching { Drawn(scene, ui).click("Beret") }.isSuccess }, "the store's card is drawn in the grid")
                } finally {
                    scene.close()
                }
            }
        }
    }
}
