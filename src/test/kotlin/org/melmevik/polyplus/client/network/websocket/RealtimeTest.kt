/*
 * Tests the realtime connection against one backend with Steve and Alex. Setup registers a handler
 * that appends every WebSocketMessage packet to received, then clears the accepted terms,
 * reconnects and accepts the documents, waiting until the connection is up. The tests share that
 * list and clear it before asserting on what arrives. They cover packet round trips and party
 * events, the greeting a new connection sends, switching accounts, and reconnecting after a drop,
 * with a check of the retry delays at the end.
 */
package org.melmevik.polyplus.client.network.websocket

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.pets.PetPlay
import org.melmevik.polyplus.client.launcher.LauncherAccountStore
import org.melmevik.polyplus.client.launcher.OneLauncherAccounts
import org.melmevik.polyplus.client.network.http.responses.PartyInviteStatus
import org.melmevik.polyplus.client.party.PartySocketEvent
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.events.WebSocketMessage
import org.melmevik.polyplus.waitFor

class RealtimeTest {
    companion object {
        private lateinit var services: SignedInBackend
        private val backend get() = services.backend
        private val steve get() = services.steve
        /**
         * The event handler appends to this list while the test thread reads and clears it.
         */
        private val received = CopyOnWriteArrayList<ClientboundPacket>()

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend("Steve", "Alex")
            eventHandler { event: WebSocketMessage -> received += event.packet }.register()
            // Without consent no connection runs; consenting signs in and opens it.
            PolyPlusConfig.acceptedTermsVersion = ""
            PolyConnection.reconnect()
            PrivacyEnforcement.acceptDocuments("1", "1")
            waitFor { PolyConnection.isConnected() }
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()
    }

    @Test
    fun `a sent packet reaches the backend and its answer is posted as a WebSocketMessage, party events posted as theirs, unknown packets skipped`() {
        // The request id travels out with the emote and must come back on the started packet.
        assertTrue(PolyConnection.sendPacket(ServerboundPacket.PlayEmote(7, requestId = 3L)).isSuccess)
        waitFor { received.any { it is ClientboundPacket.PlayerEmoteStarted } }
        val started = received.filterIsInstance<ClientboundPacket.PlayerEmoteStarted>().single()
        assertEquals(steve.getProfileId().toString(), started.player)
        assertEquals(7, started.emoteId)
        assertEquals(3L, started.requestId)

        received.clear()
        runBlocking {
            // The unknown type is sent first; since only the stopped packet is received, the
            // single assertion below shows it was skipped.
            backend.realtime.send(steve.getProfileId()!!, buildJsonObject { put("type", "something_new") })
            backend.realtime.send(steve.getProfileId()!!, buildJsonObject { put("type", "player_emote_stopped"); put("player", "x") })
        }
        waitFor { received.isNotEmpty() }
        assertEquals("x", (received.single() as ClientboundPacket.PlayerEmoteStopped).player)

        // A party change is posted as its own event.
        val party = CopyOnWriteArrayList<PartySocketEvent>()
        // Registered inside the test and never unregistered, so later events keep landing in this
        // list.
        eventHandler { event: PartySocketEvent -> party += event }.register()
        runBlocking {
            backend.realtime.send(steve.getProfileId()!!, buildJsonObject {
                put("type", "party_invite_updated"); put("invite_id", "i1"); put("status", "declined")
            })
        }
        waitFor { party.isNotEmpty() }
        assertEquals(PartyInviteStatus.Declined, (party.single() as PartySocketEvent.InviteUpdated).status)
    }

    @Test
    fun `a new connection asks what the account wears and tells its pet-play setting, which comes back as the player's change`() {
        // Set to OFF before reconnecting so that the value reported back can only be the one sent
        // on the new connection.
        PolyPlusCosmeticsConfig.petPlay = PetPlay.OFF
        try {
            // Cleared first, so the packets waited on below come from this reconnect and not from
            // setup.
            received.clear()
            PolyConnection.reconnect()
            val me = steve.getProfileId().toString()
            waitFor { received.any { it is ClientboundPacket.CosmeticsInfo && it.player == me } }
            waitFor { received.any { it is ClientboundPacket.PlayerPetPreferencesChanged && it.player == me && it.play == PetPlay.OFF } }
        } finally {
            PolyPlusCosmeticsConfig.petPlay = PetPlay.EVERYONE
        }
    }

    @Test
    fun `switching the game's account resyncs, the realtime connection then being the new account's`() {
        val alex = services.accounts[1]
        val stored = LauncherAccountStore.load()
        // The stored launcher accounts are replaced with Steve and Alex, each with an access
        // token; the original store is saved back in the finally block.
        LauncherAccountStore.save(LauncherAccountStore.Accounts(listOf(
            LauncherAccountStore.StoredAccount(steve.getProfileId().toString(), "Steve", token = "steve-access"),
            LauncherAccountStore.StoredAccount(alex.getProfileId().toString(), "Alex", token = "alex-access"),
        )))
        val loader = FabricLoader.getInstance()
        // Adds an Essential mod entry to the loader, so the switch also notifies it; the entry is
        // removed by reflection at the end.
        loader.addMod(ModContainer(ModMetadata("essential", "Essential", "1.3.5")))
        try {
            assertTrue(OneLauncherAccounts.switchTo(alex.getProfileId()!!))
            // Essential (installed) is told of the switch.
            assertEquals("Alex" to "alex-access", gg.essential.Essential.EVENT_BUS.reauthenticated.last().let { it.username to it.token })
            // The switch is complete only once the backend sees Alex online and Steve gone.
            waitFor { backend.realtime.isOnline(alex.getProfileId()!!) && !backend.realtime.isOnline(steve.getProfileId()!!) }
            waitFor { PolyConnection.isConnected() }
        } finally {
            // Switching back is asserted in finally, and the test waits for Steve to be online
            // again so that later tests run on his connection.
            assertTrue(OneLauncherAccounts.switchTo(steve.getProfileId()!!))
            waitFor { backend.realtime.isOnline(steve.getProfileId()!!) }
            LauncherAccountStore.save(stored)
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("essential")
        }
    }

    @Test
    fun `a dropped connection comes back, signing in again when the backend refuses the old token`() {
        val closed = AtomicInteger()
        // Counts closes, so the wait below can require exactly one close from the drop.
        PolyConnection.onClosed { closed.incrementAndGet() }
        // Tokens are expired before the drop, so the reconnect has to sign in again.
        backend.expireTokens()
        runBlocking { backend.realtime.drop(steve.getProfileId()!!) }
        waitFor { closed.get() == 1 && !PolyConnection.isConnected() }
        // The first retry is refused (the token expired), the next one refreshes the token. The refused one is open on
        // the client for a moment too (a packet sent on it is lost): the backend taking the connection tells them apart.
        waitFor { backend.realtime.isOnline(steve.getProfileId()!!) && PolyConnection.isConnected() }
        // A packet sent now must go out on the connection the backend took.
        assertTrue(PolyConnection.sendPacket(ServerboundPacket.StopEmote()).isSuccess)
        // The delay doubles from 1 000 ms per attempt (1 000, 2 000, 4 000); by attempt 12, where
        // doubling would give 2 048 000, it is held at 60 000.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 60_000L), listOf(1, 2, 3, 12).map(PolyConnection::retryDelayMillis))
    }
}
