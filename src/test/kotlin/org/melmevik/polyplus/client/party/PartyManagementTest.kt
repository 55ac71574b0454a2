/*
 * Drives PartyRepository through a signed-in test backend. The test switches the signed-in account
 * to act as the other client and then waits for the realtime pushes to reach the leader. Each test
 * follows the same order: reconnect, wait until the backend sees Alex online, and tick once so the
 * queued session reset runs before any party call. Both tests then act on the party, wait for the
 * pushed result, and call reset in finally so the next test starts with no party.
 */
package org.melmevik.polyplus.client.party

import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.gui.lobbysocial.VoiceModeChips
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** The party as PartyRepository keeps it, from its own calls and the backend's pushes (joined by Parties.initialize). */
class PartyManagementTest {
    @Test
    fun `inviting makes a party, the invitee's joining and the handed-over lead reach the leader over the realtime connection`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            // Member ids and invite recipients are compared as strings, so Bea's profile id is
            // turned into its string form once and reused.
            val beaId = bea.getProfileId().toString()
            try {
                PolyConnection.reconnect()
                // Pushes only reach Alex once the backend counts him online, so nothing is sent
                // before this holds.
                waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
                // The party session's reset, queued when an earlier connection closed, runs first.
                Minecraft.getInstance().tick()
                // Alex has no party yet, so the invite is expected to make one with him as leader.
                runBlocking { PartyRepository.invite(beaId).join() }
                assertTrue(PartyRepository.isLeader())
                // Calling single() also checks that exactly one outgoing invite exists.
                val invite = PartyRepository.outgoingInvites.value.single()
                assertEquals(beaId, invite.recipient)

                // Bea accepts on her own client.
                services.signInAs(bea)
                // Since the program is now signed in as Bea, this API call accepts as her;
                // leaveCurrent is false because she is in no party.
                runBlocking { PartyApi.acceptInvite(invite.id, leaveCurrent = false).getOrThrow() }
                services.signInAs(alex)
                // The second member arrives by a push over the realtime connection, not from this
                // call, so the test polls until the member list reaches two.
                waitFor { PartyRepository.party.value?.members?.size == 2 }

                // The handover is applied when the backend's push comes back, so the leader field
                // is awaited before isLeader is checked.
                runBlocking { PartyRepository.makeLeader(beaId).join() }
                waitFor { PartyRepository.party.value?.leader == beaId }
                assertFalse(PartyRepository.isLeader())
            } finally {
                PartyRepository.reset()
            }
        }
    }

    @Test
    fun `the leader's click on the Proximity chip switches the party's voice mode`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            try {
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
                Minecraft.getInstance().tick()
                runBlocking { PartyRepository.invite(bea.getProfileId().toString()).join() }
                // The party snapshot that the chips are drawn for, taken right after the invite
                // created it.
                val party = PartyRepository.party.value!!
                drawn({ VoiceModeChips(party) }) {
                    // The chip is found by its "Proximity" label and tapped at the centre of its
                    // bounds.
                    bounds("Proximity").center.let { tap(it.x, it.y) }
                    // The mode changes only once the backend's updated party comes back, so the
                    // test waits inside the drawn scope.
                    waitFor { PartyRepository.party.value?.settings?.voiceMode == PartyVoiceMode.Proximity }
                }
            } finally {
                PartyRepository.reset()
            }
        }
    }
}
