package org.melmevik.polyplus.client.party

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** The client's ticks (Parties.initialize) send the local member's state, which the party hands back to its members. */
class PartyPresenceTest {
    @Test
    fun `in a party a tick shares where the player is, and the party shows it back`() {
        SignedInBackend("Alex").use { services ->
            val alex = services.steve.getProfileId()!!
            try {
                // An earlier test's connection may still be open: its close (which queues the party session's reset) is awaited.
                val closes = AtomicInteger()
                val wasOpen = PolyConnection.isConnected()
                PolyConnection.onClosed { closes.incrementAndGet() }
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(alex) && (!wasOpen || closes.get() > 0) }
                // The party session's reset, queued when an earlier connection closed, runs first.
                Minecraft.getInstance().tick()
                runBlocking { PartyRepository.create().join() }
                assertNull(PartyRepository.self()?.state)
                waitFor { Minecraft.getInstance().tick(); PartyRepository.self()?.state != null }
                assertEquals(LocationKind.Menu, PartyRepository.self()?.state?.location?.kind)
                val stored = services.backend.parties.partyOf(alex.toString())!!.members.single().state
                assertEquals(PartyPresence.local, stored)
            } finally {
                PartyRepository.reset()
                PartyPresence.reset()
            }
        }
    }
}
