/*
 * Sets up two backend accounts in which the second lets the first chat as it, then drives
 * ChatIdentity from the first account's client. One test refreshes the delegation list, switches
 * to the delegated id, and polls SpecialChatRepository until the backend's answer follows the
 * switch. The other creates a group with the delegated account, sends a message while switched,
 * and reads the stored sender. Both switch back to the player's own identity in finally, since
 * ChatIdentity is shared between tests.
 */
package org.melmevik.polyplus.client.social

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.waitFor

/** Chat as a delegated account: the accounts that allow it are listed, and chat requests then run as the chosen one. */
class ChatIdentityTest {
    @Test
    fun `an account that lets the player chat as it is listed, and switching to it asks the backend as that account`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val beaId = bea.getProfileId().toString()
            services.backend.chatIdentities.delegate(bea.getProfileId()!!, alex.getProfileId()!!)
            // Making only the delegated account a special chat target makes the status flag differ
            // between the two identities, which shows the switch reached the backend.
            services.backend.chatIdentities.specialChatTargets += beaId
            try {
                // The refresh returns a Job; joining it ensures the list is filled before it is
                // read.
                runBlocking { ChatIdentity.refreshDelegations().join() }
                assertEquals(listOf(beaId), ChatIdentity.delegations.value)

                ChatIdentity.switchTo(beaId)
                assertEquals(beaId, ChatIdentity.selfId())
                waitFor { SpecialChatRepository.status.value?.specialChatTarget == true }
                // null switches back to the signed-in account itself.
                ChatIdentity.switchTo(null)
                waitFor { SpecialChatRepository.status.value?.specialChatTarget == false }
            } finally {
                ChatIdentity.switchTo(null)
            }
        }
    }

    @Test
    fun `a room message sent while chatting as another account arrives from that account`() = runBlocking<Unit> {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val beaId = bea.getProfileId().toString()
            services.backend.chatIdentities.delegate(bea.getProfileId()!!, alex.getProfileId()!!)
            val made = CompletableDeferred<Result<GroupSummary>>()
            // createGroup reports through a callback; the deferred turns that into a value the
            // coroutine can await.
            GroupsRepository.createGroup("Trip", listOf(beaId)) { made.complete(it) }
            val room = made.await().getOrThrow().id
            try {
                ChatIdentity.switchTo(beaId)
                GroupsRepository.sendMessage(room, "hi from Bea").join()
                // The backend stores messages as JSON strings; the single message's sender field
                // must be the delegated id.
                assertEquals(beaId, services.backend.groups.groups.getValue(room).messages.single().let { Json.parseToJsonElement(it).jsonObject["sender"]!!.jsonPrimitive.content })
            } finally {
                ChatIdentity.switchTo(null)
            }
        }
    }
}
