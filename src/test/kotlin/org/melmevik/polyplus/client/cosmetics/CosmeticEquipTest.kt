/*
 * Signs in two accounts on a fake backend and equips as Alex. It checks that the backend stores
 * the change and that Steve's client hears of it over the realtime connection. It also checks that
 * equipping an unowned cosmetic, or one in the wrong slot, fails and leaves the stored equipment
 * unchanged.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.PartialEquippedCosmetics
import org.melmevik.polyplus.client.network.websocket.PolyConnection

class CosmeticEquipTest {
    @Test
    fun `an equip is saved by the backend, read back and told to the players who see the wearer, and an unowned or misplaced one is refused`() {
        SignedInBackend("Steve", "Alex").use { services ->
            val backend = services.backend
            // Alex is the second account given to SignedInBackend; below, 31 is granted into his
            // hat slot and 32 is only granted.
            val alex = services.accounts[1]
            val alexId = alex.getProfileId()!!
            backend.publishCosmetic(31, "hat", "Crown", "hat", bundle("manifest.json" to "{}"))
            backend.publishCosmetic(32, "wings", "Wings", "wings", bundle("manifest.json" to "{}"))
            backend.publishCosmetic(33, "hat", "Cap", "hat", bundle("manifest.json" to "{}"))
            backend.grantCosmetic(alexId, 31, "hat")
            backend.grantCosmetic(alexId, 32)
            // Steve's client listens on the realtime connection while Alex's equips.
            PolyConnection.reconnect()
            await("connected") { PolyConnection.isConnected() }
            services.signInAs(alex)
            try { runBlocking {
                assertTrue(CosmeticCatalog.refreshPlayer().isSuccess)
                // Puts wings 32 on and clears the hat slot, which held 31 from the grant.
                val changes = PartialEquippedCosmetics(mapOf(BodySlot.Wings to 32, BodySlot.Hat to null))
                assertTrue(CosmeticCatalog.setEquipped(changes).isSuccess)
                assertTrue(CosmeticCatalog.refreshPlayer().isSuccess)
                assertEquals(mapOf(BodySlot.Wings to 32), CosmeticCatalog.serverEquipment())
                await("the others told") { CosmeticCatalog.getRemoteEquipped(alexId)?.equipped == mapOf(BodySlot.Wings to 32) }

                // Cosmetic 33 is published but never granted to Alex, so the backend refuses it.
                assertTrue(CosmeticCatalog.setEquipped(PartialEquippedCosmetics(mapOf(BodySlot.Hat to 33))).isFailure)
                // Cosmetic 32 is owned but is wings, so equipping it in the hat slot is refused.
                assertTrue(CosmeticCatalog.setEquipped(PartialEquippedCosmetics(mapOf(BodySlot.Hat to 32))).isFailure)
                // Reading back after both refusals shows that the stored equipment is unchanged.
                assertTrue(CosmeticCatalog.refreshPlayer().isSuccess)
                assertEquals(mapOf(BodySlot.Wings to 32), CosmeticCatalog.serverEquipment())
            } } finally {
                // What Steve's client was told of Alex stays otherwise, for the next test's world.
                CosmeticCatalog.removeRemote(alexId)
            }
        }
    }
}
