package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.ui.Modifier
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.BillingService
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.network.http.responses.TransactionStatus

/** W10: the wardrobe's gift codes redeem at the store, and its purchase history lists what the account was granted. */
class WardrobeShopTest {
    @Test
    fun `an unknown gift code is refused, a known one grants its cosmetic, and the history lists it`() {
        SignedInBackend().use { services ->
            services.backend.publishCosmetic(73, "hat", "Bowler", "hat", bundle("manifest.json" to "{}"))
            services.backend.shop.giftCodes["GIFT-73"] = listOf(73)
            drawn({ RedeemCodePanel(onClose = {}, modifier = Modifier) }) {
                type(0, "NOPE-00")
                click("Redeem")
                assertTrue(tickUntil { shows("That code doesn't exist. Check it for typos.") })
                type(0, "GIFT-73")
                click("Redeem")
                assertTrue(tickUntil { shows("Code redeemed") })
            }
            val history = runBlocking { BillingService.fetchTransactions() }.getOrThrow()
            assertEquals(listOf("grant-73" to TransactionStatus.Completed), history.map { it.id to it.status })
        }
    }
}
