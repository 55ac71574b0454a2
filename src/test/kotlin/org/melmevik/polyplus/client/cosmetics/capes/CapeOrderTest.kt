/*
 * Grants Steve a Mojang cape on the fake profile service, then equips and unequips it through the
 * wardrobe's toggle. Along the way it checks which cape provider CapeResolver shows for the local
 * player, first alone, then with a PolyPlus cape added, then with that provider switched off. The
 * PolyPlus provider is switched back on in finally so that later tests see it enabled.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.wardrobe.toggleMojangCape
import standin.ProfileRoutes

class CapeOrderTest {
    @Test
    fun `a Mojang cape is switched on and off from the cape sheet, and the PolyPlus cape wins over it unless switched off`() {
        SignedInBackend("Steve").use { services ->
            val steve = services.steve.getProfileId()!!
            // The profile service keys its capes by the id without dashes.
            val undashed = steve.toString().replace("-", "")
            services.profiles.grantCape(undashed, ProfileRoutes.Cape("c-2", "Vanilla", ""))
            val statuses = CopyOnWriteArrayList<String>()
            // Each poll ticks the client, then checks whether the toggle's callback has reported
            // the given text.
            fun awaitStatus(text: String) = await(text) { Minecraft.getInstance().tick(); text in statuses }
            try {
                // The refresh returns the granted capes; single fails the test unless there is
                // exactly one.
                val cape = runBlocking { MojangCapeService.refresh().getOrThrow() }.single()
                toggleMojangCape(cape) { statuses += it }
                awaitStatus("Equipped Vanilla. Others see changes after you rejoin.")
                assertEquals("c-2", services.profiles.activeCape[undashed])
                assertEquals(CapeProvider.MOJANG, CapeResolver.localShowing())

                // A PolyPlus cape is worn too: it ranks first, unless its provider is switched off.
                services.backend.publishCosmetic(51, "cape", "Banner", "cape", bundle("manifest.json" to "{}"))
                services.backend.grantCosmetic(steve, 51, "cape")
                runBlocking { CosmeticCatalog.refreshPlayer().getOrThrow() }
                // With both capes worn, the PolyPlus cape outranks the Mojang one.
                assertEquals(CapeProvider.POLYPLUS, CapeResolver.localShowing())
                CapeOrder.setEnabled(CapeProvider.POLYPLUS, false)
                assertEquals(CapeProvider.MOJANG, CapeResolver.localShowing())

                // Toggling the now-active cape takes it off; with the PolyPlus provider still off,
                // no cape is shown.
                toggleMojangCape(MojangCapeService.activeCape()!!) { statuses += it }
                awaitStatus("Unequipped Vanilla. Others see changes after you rejoin.")
                assertNull(services.profiles.activeCape[undashed])
                assertNull(CapeResolver.localShowing())
            } finally {
                CapeOrder.setEnabled(CapeProvider.POLYPLUS, true)
            }
        }
    }
}
