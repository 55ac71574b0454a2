/*
 * Checks the lobby wardrobe against a signed-in test backend. Calling toggle on an owned cosmetic
 * equips it, and a second call takes it off, as shown by the backend's equipped map and the
 * selection state. The test holds the picker's state itself in Compose state objects and passes
 * them to toggle. It then ticks the client until the status text reports the result. A second test
 * draws WardrobePage and checks that the library rows start within 100 px of the outfit row's
 * bottom.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.wardrobe.cosmeticItems
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

class MenuWardrobeTest {
    @Test
    fun `clicking an owned item on the lobby wardrobe's picker wears it, and clicking it again takes it off`() {
        SignedInBackend("Steve").use { services ->
            val steve = services.steve.getProfileId()!!
            services.backend.publishCosmetic(61, "hat", "Tophat", "hat", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(steve, 61)
            // The catalog and the player's data are loaded after the grant, so cosmeticItems lists
            // the Tophat as owned.
            runBlocking { CosmeticCatalog.loadCatalog(); CosmeticCatalog.refreshPlayer().getOrThrow() }
            val picks = mutableStateMapOf<Int, Int>()
            val selected = mutableStateOf<Pair<CosmeticType, Int>?>(null)
            val status = mutableStateOf<String?>(null)
            val refreshKey = mutableIntStateOf(0)
            // The item is looked up again on each call, so it reflects the catalog as it stands
            // after each refresh.
            fun item() = cosmeticItems().single { it.name == "Tophat" }
            // Each poll ticks the client before it reads the status, so work that the toggle
            // leaves for the game thread can run.
            fun awaitStatus(text: String) = await(text) { Minecraft.getInstance().tick(); status.value == text }

            toggle(picks, selected, status, refreshKey, item())
            awaitStatus("Equipped Tophat.")
            assertEquals(61, services.backend.realtime.equipped[steve]?.get("hat"))
            assertEquals(CosmeticType.Hat to item().groupId, selected.value)

            // The player's data is refreshed after equipping, so the next toggle sees the hat as
            // worn and takes it off.
            runBlocking { CosmeticCatalog.refreshPlayer().getOrThrow() }
            toggle(picks, selected, status, refreshKey, item())
            awaitStatus("Unequipped Tophat.")
            assertNull(services.backend.realtime.equipped[steve]?.get("hat"))
            assertNull(selected.value)
        }
    }

    @Test
    fun `online, the lobby wardrobe's outfit row is a row high and the library rows follow it`() {
        client()
        onboarded {
            drawn({ WardrobePage(onBack = {}, onMarketplace = {}) }) {
                val outfit = textBounds("Save this look").first()
                val library = textBounds(WardrobeView.Skins.label).first()
                assertTrue(library.top - outfit.bottom < 100f, "the outfit row ends at ${outfit.bottom}, the library rows start at ${library.top}")
            }
        }
    }
}
