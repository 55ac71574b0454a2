/*
 * Exercises the Wardrobe end to end against a signed-in test backend. Each test publishes, and
 * sometimes grants, a cosmetic, then drives the UI by clicking labels and waiting for text to
 * show. The wardrobe helper opens the page from the title screen as OneConfig does, renders it
 * inside a ContextMenuHost in an off-screen Compose scene, and hands the test a Drawn driver. The
 * gift code test renders RedeemCodePanel on its own through drawn. Final assertions read the
 * backend's shop orders or the billing history, so they check what reached the server and not only
 * the screen.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenuHost
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.BillingService
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.screens.Drawn
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.network.http.responses.TransactionStatus

/** OneConfig's Wardrobe page is the wardrobe shell, whose cart checks out at the store (unpaid), and its gift codes redeem. */
class WardrobeShopTest {
    @Test
    fun `the Wardrobe page's tabs open, and its cart checks out at the store, the order unpaid`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            // Published before the wardrobe opens so the store's first load can include it.
            services.backend.publishCosmetic(72, "hat", "Fedora", "hat", bundle("manifest.json" to "{}"))
            wardrobe {
                // Clicks are retried under tickUntil because labels appear only once the page has
                // loaded; runCatching turns a missing label into another try instead of an error.
                assertTrue(tickUntil { runCatching { click("Outfits") }.isSuccess }, "the shell's Outfits tab")
                click("Cosmetics")
                assertTrue(tickUntil { runCatching { click("Add to cart") }.isSuccess }, "the store's card")
                // The cart label carries its count, so Cart (1) appears only once the Fedora is in
                // the cart.
                assertTrue(tickUntil { shows("Cart (1)") }, "the cart holds the Fedora")
                click("Cart (1)")
                click("Checkout")
                assertTrue(tickUntil { shows("Checkout opened in your browser.") })
            }
            val order = services.backend.shop.orders[steve]!!.single()
            // Product ids are the cosmetic id with a cosmetic- prefix, e.g. 72 becomes
            // cosmetic-72, and with nothing paid the order stays pending.
            assertEquals(listOf("cosmetic-72") to "pending", order.products to order.status)
        }
    }

    @Test
    fun `the Featured tab lists the store's popular and newest cosmetics`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(76, "hat", "Cloche", "hat", bundle("manifest.json" to "{}"))
            wardrobe {
                assertTrue(tickUntil { runCatching { click("Featured") }.isSuccess })
                // All three texts must show in the same frame: both row titles and the Cloche just
                // published.
                assertTrue(tickUntil { shows("Popular") && shows("New") && shows("Cloche") }, "the featured rows")
            }
        }
    }

    @Test
    fun `the Emotes tab and the Emote wheel show an owned emote, and the unbound wheel's banner opens the keybinds`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(74, "emote", "Curtsy", "emote", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(services.steve.getProfileId()!!, 74)
            // The catalog is force-loaded and the player's ownership refreshed before the page
            // opens; getOrThrow fails the test if the refresh fails.
            runBlocking { CosmeticCatalog.loadCatalog(true); CosmeticCatalog.refreshPlayer().getOrThrow() }
            wardrobe {
                assertTrue(tickUntil { runCatching { click("Emotes") }.isSuccess })
                // The emote's card (the catalog's emote group and the emote itself once shared one key, which ended the grid).
                assertTrue(tickUntil { shows("Curtsy") })
                // View keybinds is the banner of the unbound wheel; the next line checks that it
                // switched OneConfig's screen to the keybinds page by id.
                click("View keybinds")
                assertEquals("oneconfig:keybinds", (Minecraft.getInstance().screen as OneConfigUIScreen).page?.id)
                click("Emote wheel")
                // The pager text is matched by pattern because its numbers depend on how many
                // wheels there are.
                assertTrue(tickUntil { shows(Regex("Wheel \\d+ of \\d+")) && shows("Curtsy") })
            }
        }
    }

    @Test
    fun `an owned hat's card, once equipped, offers Unequip on a right click`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(75, "hat", "Beret", "hat", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(services.steve.getProfileId()!!, 75)
            runBlocking { CosmeticCatalog.loadCatalog(true); CosmeticCatalog.refreshPlayer().getOrThrow() }
            wardrobe {
                assertTrue(tickUntil { runCatching { click("Cosmetics") }.isSuccess })
                // bounds throws until the card is laid out, so it is retried just like the clicks.
                assertTrue(tickUntil { runCatching { bounds("Beret") }.isSuccess }, "the hat's card")
                val card = bounds("Beret")
                // Equipped through the card's own menu, then the menu opened again.
                tap(card.center.x, card.center.y, PointerButton.Secondary)
                // last = true picks the last matching Equip text on screen rather than the first.
                click("Equip", last = true)
                assertTrue(tickUntil { shows("Equipped") })
                tap(card.center.x, card.center.y, PointerButton.Secondary)
                // No tickUntil here: Unequip must already show right after the second right click.
                assertTrue(shows("Unequip"), "the equipped card's menu")
            }
        }
    }

    @Test
    fun `an unknown gift code is refused, a known one grants its cosmetic, and the history lists it`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(73, "hat", "Bowler", "hat", bundle("manifest.json" to "{}"))
            // GIFT-73 grants cosmetic 73, while NOPE-00 is not registered and must be refused.
            services.backend.shop.giftCodes["GIFT-73"] = listOf(73)
            drawn({ RedeemCodePanel(onClose = {}, modifier = Modifier) }) {
                // Field 0 is typed into again for each attempt.
                type(0, "NOPE-00")
                click("Redeem")
                assertTrue(tickUntil { shows("That code doesn't exist. Check it for typos.") })
                type(0, "GIFT-73")
                click("Redeem")
                assertTrue(tickUntil { shows("Code redeemed") })
            }
            val history = runBlocking { BillingService.fetchTransactions() }.getOrThrow()
            // History must hold just one completed transaction, id grant- plus the cosmetic id, so
            // the refused code adds none.
            assertEquals(listOf("grant-73" to TransactionStatus.Completed), history.map { it.id to it.status })
        }
    }

    /** Opens the Wardrobe page from the title screen and runs [actions] on it as OneConfig's window shows it beside its sidebar. */
    private fun wardrobe(actions: Drawn.() -> Unit) {
        val minecraft = Minecraft.getInstance()
        // The current screen is kept so finally can restore it.
        val before = minecraft.screen
        minecraft.setScreen(TitleScreen())
        // Opening from the title screen must leave a OneConfigUIScreen with a page; the cast and
        // !! fail the test otherwise.
        PolyPlusOneConfigIntegration.openCosmetics()
        val page = (minecraft.screen as OneConfigUIScreen).page!!
        val ui = UiThread()
        // The page is wrapped in ContextMenuHost so right-click menus have a host in this scene.
        val scene = ImageComposeScene(1600, 900, Density(1f), ui) { ContextMenuHost { page.Content() } }
        try {
            Drawn(scene, ui).actions()
        } finally {
            // The scene is closed before the earlier screen is put back.
            scene.close()
            minecraft.setScreen(before)
        }
    }
}
