package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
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
            val undashed = steve.toString().replace("-", "")
            services.backend.publishCosmetic(41, "hat", "Crown", "hat", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(steve, 41, "hat")
            services.profiles.grantCape(undashed, ProfileRoutes.Cape("c-1", "Migrator", ""))
            services.profiles.activeCape[undashed] = "c-1"
            val statuses = CopyOnWriteArrayList<String>()
            fun awaitStatus(text: String) = await(text) { Minecraft.getInstance().tick(); text in statuses }
            runBlocking { CosmeticCatalog.refreshPlayer().getOrThrow() }

            // The wardrobe's Outfits tab saves what Steve wears: the hat and the Mojang cape.
            createOutfitFromCurrent { statuses += it }
            awaitStatus("Saved Outfit 1.")
            val saved = OutfitLibrary.outfits.single()
            assertEquals(mapOf(BodySlot.Hat to 41), saved.equipped)
            assertEquals("c-1", saved.mojangCapeId)
            assertEquals(saved.id, OutfitLibrary.activeOutfitId)

            renameOutfit(saved, "  Summer ") { statuses += it }
            awaitStatus("Renamed Outfit 1 to Summer.")

            // Steve takes the hat off elsewhere; wearing the outfit puts it back on.
            services.backend.realtime.equipped[steve]?.remove("hat")
            wearOutfit(OutfitLibrary.outfits.single()) { statuses += it }
            awaitStatus("Wearing Summer.")
            assertEquals(41, services.backend.realtime.equipped[steve]?.get("hat"))

            deleteOutfit(OutfitLibrary.outfits.single()) { statuses += it }
            awaitStatus("Deleted Summer.")
            runBlocking { OutfitLibrary.refresh().getOrThrow() }
            assertEquals(emptyList<OutfitInfo>(), OutfitLibrary.outfits)
            assertNull(OutfitLibrary.activeOutfitId)
        }
    }
}
