/*
 * Checks that a member follows the leader's Play together. Bea, acting through the API as herself,
 * creates a party and invites Alex. Alex's repository gets the invite by push and accepts it. The
 * test then replaces PlayTogether.joinServer with a hook that completes a future, so no real
 * server is joined. It hands Alex a play_together_started message whose start time has already
 * come, and ticks until the hook receives the server's address and name.
 */
package org.melmevik.polyplus.client.party

import java.time.Instant
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** A leader's Play together reaches the members over the realtime connection (PlayTogether.earlyInitialize, from Parties.initialize). */
class PlayTogetherTest {
    @Test
    fun `a member of the leader's party follows to the server when the leader's countdown ends`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            // Completed by the joinServer hook with the address and name it was given.
            val joined = CompletableFuture<Pair<String, String>>()
            try {
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
                // The party session's reset, queued when an earlier connection closed, runs first.
                Minecraft.getInstance().tick()
                // Bea makes a party and invites Alex, who accepts.
                services.signInAs(bea)
                // Bea's party is created and Alex invited in one block, both as Bea.
                val party = runBlocking { PartyApi.create().getOrThrow().also { PartyApi.invite(alex.getProfileId().toString()).getOrThrow() } }
                services.signInAs(alex)
                // The invite reaches Alex by push, so the test waits for it.
                waitFor { PartyRepository.incomingInvites.value.isNotEmpty() }
                PartyRepository.accept(PartyRepository.incomingInvites.value.single())
                // Membership counts only once the repository's party has Bea's party id.
                waitFor { PartyRepository.party.value?.id == party.id }

                PlayTogether.joinServer = { address, name -> joined.complete(address to name) }
                // The backend hands on Bea's start, its countdown over.
                runBlocking {
                    // The message is sent straight to Alex's connection, as the backend would send
                    // it on.
                    services.backend.realtime.send(alex.getProfileId()!!, buildJsonObject {
                        put("type", "play_together_started"); put("id", "pt-1"); put("party_id", party.id)
                        // starts_at is the present moment, so no countdown remains.
                        put("leader", bea.getProfileId().toString()); put("starts_at", Instant.now().toString())
                        putJsonObject("destination") { put("kind", "server"); put("address", "localhost:1"); put("name", "Bea's server") }
                    })
                }
                // The start is carried out on client ticks, so each poll ticks.
                waitFor { Minecraft.getInstance().tick(); joined.isDone }
                assertEquals("localhost:1" to "Bea's server", joined.get())
            } finally {
                PlayTogether.joinServer = null
                PartyRepository.reset()
                // A tick after the reset lets any queued main-thread work run before the next
                // test.
                Minecraft.getInstance().tick()
            }
        }
    }
}
