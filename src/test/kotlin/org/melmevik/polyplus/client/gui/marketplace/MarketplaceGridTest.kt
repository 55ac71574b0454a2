/*
 * Draws the lobby screen, opened on its Marketplace page, in an ImageComposeScene against a
 * signed-in test backend with published cosmetics, and drives it by clicking drawn text. The
 * scene's work runs on a UiThread that the test passes in. tickUntil polls until the wanted text
 * is drawn, because the store's cards appear only after later ticks. The cart test works through
 * the shared MarketplaceCart and NexGemsService objects and checks the backend's shop orders. It
 * empties the cart before it starts, and afterwards closes the top-up prompt and empties the cart
 * again.
 */
package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.Drawn
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** The lobby's marketplace lays the store out in the wardrobe grid, whose cards draw and take a click. */
class MarketplaceGridTest {
    @Test
    fun `the marketplace grid draws the store's cards`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(71, "hat", "Beret", "hat", bundle("manifest.json" to "{}"))
            onboarded {
                val ui = UiThread()
                // Density 1 makes one dp equal one pixel of the 1600 by 900 scene.
                val scene = ImageComposeScene(1600, 900, Density(1f), ui) { PolyPlusLobbyScreen(LobbyPage.Marketplace).HostContent() }
                try {
                    // runCatching turns a click on a card that is not drawn yet into a failed try,
                    // so tickUntil retries the click on later ticks.
                    assertTrue(tickUntil { runCatching { Drawn(scene, ui).click("Beret") }.isSuccess }, "the store's card is drawn in the grid")
                } finally {
                    scene.close()
                }
            }
        }
    }

    @Test
    fun `the marketplace's cart shows what was added, removes an item and checks out, topping up with a NexGems pack`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(75, "hat", "Cloche", "hat", bundle("manifest.json" to "{}"))
            services.backend.publishCosmetic(76, "hat", "Boater", "hat", bundle("manifest.json" to "{}"))
            // The cart is a shared object, so it is emptied first so that the counts below include
            // only this test's items.
            MarketplaceCart.entries.clear()
            onboarded {
                val ui = UiThread()
                val scene = ImageComposeScene(1600, 900, Density(1f), ui) { PolyPlusLobbyScreen(LobbyPage.Marketplace).HostContent() }
                try {
                    val page = Drawn(scene, ui)
                    assertTrue(tickUntil { runCatching { page.click("Add to cart") }.isSuccess })
                    assertTrue(tickUntil { page.shows("Cart (1)") })
                    // Two cosmetics are published, so a second Add to cart brings the count to 2
                    // before one item is removed.
                    page.click("Add to cart")
                    assertTrue(tickUntil { page.shows("Cart (2)") })
                    page.click("Cart (2)")
                    page.click("Remove")
                    assertTrue(page.shows("Cart (1)"))
                    page.click("Checkout")
                    // The account has no NexGems: checkout asks for a top-up and the cart stays.
                    assertEquals(true to "Cart items", NexGemsService.modalOpen to NexGemsService.modalItemName)
                    assertEquals(1, MarketplaceCart.entries.size)
                    // A pack's button opens its checkout at the store.
                    assertTrue(page.shows("Value Pack") && page.shows("+100 bonus"))
                    page.clickOnly("$9.99")
                    // The test expects an order for nexgems-1100 to be recorded under the
                    // signed-in account once the pack's button is clicked.
                    assertTrue(tickUntil { services.backend.shop.orders[services.steve.getProfileId()!!].orEmpty().any { it.products == listOf("nexgems-1100") } })
                } finally {
                    NexGemsService.closeModal()
                    MarketplaceCart.entries.clear()
                    scene.close()
                }
            }
        }
    }
}
