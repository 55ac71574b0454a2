/*
 * Covers DiscoveredBonuses, which holds the bonuses the signed-in account has found. refresh loads
 * them from the backend. handle merges a BonusDiscovered packet and shows a notification only for
 * a bonus not already known. What counts as discovered is tied to the current Minecraft user. The
 * class shares one backend, set up once in the companion and closed after the last test.
 */
package org.melmevik.polyplus.client.cosmetics.sets

import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket

class DiscoveredBonusesTest {
    /**
     * Created once before all tests in the class and closed after the last one.
     */
    companion object {
        private lateinit var services: SignedInBackend

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend()
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()
    }

    @Test
    fun `the account's discovered bonuses load and merge with new ones, toasted once, and start over for another account`() {
        services.backend.discoverBonus(services.steve.getProfileId()!!, 1, "Royal Set", listOf(11, 12))
        // The test waits for bonus 1 instead of checking right away, because refresh finishes
        // later.
        DiscoveredBonuses.refresh()
        await("the discovered bonus loaded") { DiscoveredBonuses.isDiscovered(1) }
        // A packet for a bonus the account had already found stays quiet.
        DiscoveredBonuses.handle(ClientboundPacket.BonusDiscovered(1, "Royal Set", listOf(11, 12)))
        assertEquals(0, Notifications.shown.count { it.message == "Bonus found: Royal Set" })

        // The same packet is sent twice; only one notification is expected, and the list gains
        // bonus 2 only once.
        repeat(2) { DiscoveredBonuses.handle(ClientboundPacket.BonusDiscovered(2, "Sky Set", listOf(12))) }
        assertEquals(1, Notifications.shown.count { it.message == "Bonus found: Sky Set" })
        // The loaded bonus comes first and the one from the packet after it.
        assertEquals(listOf(1, 2), DiscoveredBonuses.bonuses.value.map { it.bonusId })

        val minecraft = Minecraft.getInstance()
        // Switching to a fresh account means Steve's found bonuses no longer count as discovered.
        minecraft.user = User("Alex", UUID.randomUUID(), "alex-access")
        try {
            assertFalse(DiscoveredBonuses.isDiscovered(1))
        } finally {
            // Steve is put back because the shared services and later tests expect him signed in.
            minecraft.user = services.steve
        }
    }
}
