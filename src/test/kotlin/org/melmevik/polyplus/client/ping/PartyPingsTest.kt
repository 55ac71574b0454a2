/*
 * Signs in two backend accounts and puts them in one party through the party API and the invite
 * flow. It then places the local player in a level on a server and sends a ping of its own. The
 * send_ping message the backend captured is copied into a party_ping from the other account, and a
 * party_ping_reply aimed at the sent ping's id is pushed back. Ticks run until both show in
 * PartyPings.pings. The finally block restores the ping sound setting and clears the player,
 * level, server and party.
 */
package org.melmevik.polyplus.client.ping

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.waitFor

/** A teammate's ping and their reply to one's own ping come over the websocket and show among the markers. */
class PartyPingsTest {
    @Test
    fun `a teammate's ping and their reply to ours show`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val minecraft = Minecraft.getInstance()
            // The ping cues stay off: the stand-in sound channel has no OpenAL device to play them on.
            val sounds = PolyPlusPartyConfig.pingsSound
            // Read first, so finally can put back whatever the setting was.
            PolyPlusPartyConfig.pingsSound = false
            try {
                // Reconnects the websocket for the signed-in account and waits until the backend
                // sees it online, so later pushes reach this client.
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
                minecraft.tick()
                // Bea makes a party and invites Alex, who accepts; both play on one server.
                services.signInAs(bea)
                // Create and invite run as the inviter, naming the invitee by profile id string.
                // Signing back in as the invitee afterwards makes the client act as that account
                // for the accept.
                runBlocking { PartyApi.create().getOrThrow().also { PartyApi.invite(alex.getProfileId().toString()).getOrThrow() } }
                services.signInAs(alex)
                // The invite arrives asynchronously; single() then requires exactly one pending
                // invite.
                waitFor { PartyRepository.incomingInvites.value.isNotEmpty() }
                PartyRepository.accept(PartyRepository.incomingInvites.value.single())
                waitFor { PartyRepository.party.value != null }
                // Server, level and player are all set before sending, and currentDimension() must
                // be non-null for the send below.
                minecraft.currentServer = ServerData("Play", "play.example.net", ServerData.Type.OTHER)
                minecraft.loadLevel(ClientLevel(), "test")
                minecraft.player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }

                assertTrue(PartyPings.send(PingKind.GO, PartyPings.currentDimension()!!, 0.5, 65.0, 20.5, null, null))
                // The latest received message whose type is send_ping; the second field of each
                // pair holds the JSON body.
                fun sentPing() = services.backend.realtime.received.lastOrNull { it.second["type"]?.jsonPrimitive?.content == "send_ping" }?.second
                waitFor { sentPing() != null }
                val sent = sentPing()!!
                // The client-made id of the local ping, used below to aim the reply at it.
                val ours = sent.getValue("id").jsonPrimitive.content
                runBlocking {
                    services.backend.realtime.send(alex.getProfileId()!!, buildJsonObject {
                        // Copying every field reuses the sent ping's dimension and position. The
                        // later puts then replace type, id and from and add a send time, since a
                        // later put of the same key in a JSON object builder replaces the earlier
                        // one.
                        sent.forEach { (key, value) -> put(key, value) }
                        put("type", "party_ping"); put("id", "bea-1"); put("from", bea.getProfileId().toString()); put("sent_at", System.currentTimeMillis())
                    })
                    services.backend.realtime.send(alex.getProfileId()!!, buildJsonObject {
                        // The reply's owner is the local account, matching the ping it answers;
                        // the reply text is expected to read as PingReply.COMING.
                        put("type", "party_ping_reply"); put("id", ours); put("from", bea.getProfileId().toString())
                        put("owner", alex.getProfileId().toString()); put("reply", "coming")
                    })
                }
                // Each poll ticks the client so pushed messages are applied. Both conditions must
                // hold at once: the other's ping shows as not own, and the local ping carries a
                // COMING reply.
                waitFor {
                    minecraft.tick()
                    val pings = PartyPings.pings.value
                    pings.any { !it.own && it.id == "bea-1" } && pings.any { it.id == ours && it.replies.any { r -> r.reply == PingReply.COMING } }
                }
            } finally {
                PolyPlusPartyConfig.pingsSound = sounds
                minecraft.player = null
                minecraft.loadLevel(null, "test")
                minecraft.currentServer = null
                PartyRepository.reset()
                minecraft.tick()
            }
        }
    }
}
