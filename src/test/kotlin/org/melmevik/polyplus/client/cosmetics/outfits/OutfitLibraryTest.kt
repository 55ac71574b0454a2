/*
 * Drives the wardrobe's outfit actions against a signed-in test backend. The create, rename, wear
 * and delete helpers report through a status callback. Each step waits until the expected message
 * shows up, ticking the client on each poll, because the helpers finish later. The second test
 * renders the wardrobe in an offscreen Compose scene of 1600 x 900 and finds widgets by their
 * text, so deleting is done through clicks rather than direct calls. OutfitLibrary's outfits and
 * activeOutfitId are read after the actions as state shared with the helpers.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.unit.Density
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.screens.Drawn
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.gui.wardrobe.createOutfitFromCurrent
import org.melmevik.polyplus.client.gui.wardrobe.deleteOutfit
import org.melmevik.polyplus.client.gui.wardrobe.renameOutfit
import org.melmevik.polyplus.client.gui.wardrobe.wearOutfit
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import standin.ProfileRoutes

class OutfitLibraryTest {
    @Test
    fun `the current look is saved as an outfit, renamed, worn again after a change, and deleted`() {
        SignedInBackend("Steve").use { services ->
            val steve = services.steve.getProfileId()!!
            // The profile routes key capes by the UUID without dashes, while the cosmetics backend
            // takes the UUID itself.
            val undashed = steve.toString().replace("-", "")
            services.backend.publishCosmetic(41, "hat", "Crown", "hat", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(steve, 41, "hat")
            services.profiles.grantCape(undashed, ProfileRoutes.Cape("c-1", "Migrator", ""))
            // Making c-1 the active cape is what lets the saved outfit record it as its cape id.
            services.profiles.activeCape[undashed] = "c-1"
            val statuses = CopyOnWriteArrayList<String>()
            // Each poll ticks the client once, so work scheduled on its tick can run before the
            // status list is checked again.
            fun awaitStatus(text: String) = await(text) { Minecraft.getInstance().tick(); text in statuses }
            // Loads what Steve wears before saving, so the outfit is built from the hat and cape
            // just granted.
            runBlocking { CosmeticCatalog.refreshPlayer().getOrThrow() }

            // The wardrobe's Outfits tab saves what Steve wears: the hat and the Mojang cape.
            createOutfitFromCurrent { statuses += it }
            awaitStatus("Saved Outfit 1.")
            val saved = OutfitLibrary.outfits.single()
            assertEquals(mapOf(BodySlot.Hat to 41), saved.equipped)
            assertEquals("c-1", saved.mojangCapeId)
            // Saving the outfit also makes it the active one.
            assertEquals(saved.id, OutfitLibrary.activeOutfitId)

            // The new name is passed with spaces around it, and the status expects plain "Summer",
            // so the rename trims it.
            renameOutfit(saved, "  Summer ") { statuses += it }
            awaitStatus("Renamed Outfit 1 to Summer.")

            // Steve takes the hat off elsewhere; wearing the outfit puts it back on.
            services.backend.realtime.equipped[steve]?.remove("hat")
            // The library's current entry is passed here instead of saved, because the status is
            // expected to use the new name.
            wearOutfit(OutfitLibrary.outfits.single()) { statuses += it }
            awaitStatus("Wearing Summer.")
            assertEquals(41, services.backend.realtime.equipped[steve]?.get("hat"))

            deleteOutfit(OutfitLibrary.outfits.single()) { statuses += it }
            awaitStatus("Deleted Summer.")
            // A refresh from the backend shows the delete reached it as well as the local list,
            // and that no active outfit is left.
            runBlocking { OutfitLibrary.refresh().getOrThrow() }
            assertEquals(emptyList<OutfitInfo>(), OutfitLibrary.outfits)
            assertNull(OutfitLibrary.activeOutfitId)
        }
    }

    @Test
    fun `an outfit card's Delete asks over the whole window, and its Delete button removes the outfit`() {
        SignedInBackend("Steve").use {
            val statuses = CopyOnWriteArrayList<String>()
            fun awaitStatus(text: String) = await(text) { Minecraft.getInstance().tick(); text in statuses }
            // The outfit is created before the wardrobe opens, so its card is there to be found.
            createOutfitFromCurrent { statuses += it }
            awaitStatus("Saved Outfit 1.")
            val minecraft = Minecraft.getInstance()
            // Kept so the earlier screen can be restored in finally.
            val before = minecraft.screen
            minecraft.setScreen(TitleScreen())
            PolyPlusOneConfigIntegration.openCosmetics()
            val wardrobe = minecraft.screen as OneConfigUIScreen
            val ui = UiThread()
            // The wardrobe's HostContent runs on the test's UiThread at density 1, so positions
            // are in the same pixels as the 1600 x 900 centre check.
            val scene = ImageComposeScene(1600, 900, Density(1f), ui) { wardrobe.HostContent() }
            try {
                val shell = Drawn(scene, ui)
                // The tab may not be drawn on the first frames, so the click is retried on each
                // tick until one succeeds; tickUntil returns false if none does.
                assertTrue(tickUntil { runCatching { shell.click("Outfits") }.isSuccess }, "the Outfits tab")
                assertTrue(tickUntil { runCatching { shell.bounds("Outfit 1") }.isSuccess }, "the outfit's card")
                // The card's right-click menu asks first; the player clicks the confirmation's Delete where it is drawn.
                val card = shell.bounds("Outfit 1")
                // The secondary button is a right click, which opens the card's menu.
                shell.tap(card.center.x, card.center.y, PointerButton.Secondary)
                shell.click("Delete")
                // The confirmation stands in the middle of the 1600 x 900 window, not in the card's title row.
                val dialog = shell.textBounds("Delete Outfit 1?").minBy { it.width * it.height }
                // The centre of 1600 x 900 is (800, 450); the 2-pixel margin allows for rounding
                // in layout.
                assertTrue(abs(dialog.center.x - 800f) < 2f && abs(dialog.center.y - 450f) < 2f, "the confirmation at $dialog, the card at $card")
                val delete = shell.bounds("Delete")
                shell.tap(delete.center.x, delete.center.y)
                assertTrue(tickUntil { !shell.shows("Outfit 1") }, "the outfit's card stays")
                assertEquals(emptyList<OutfitInfo>(), OutfitLibrary.outfits)
            } finally {
                // Closing the scene and restoring the screen keeps the client's global screen from
                // carrying over into other tests.
                scene.close()
                minecraft.setScreen(before)
            }
        }
    }
}
