/*
 * Exercises group rooms against a backend shared by the class, holding Alex and Bea. The tests
 * cover a new room leading the list and leaving Bea's list after she quits and syncs. They cover a
 * sent message whose pending copy gives way to the backend's, and read marks set both by
 * acknowledge and by a rendered MessageTimeline. createGroup reports through a callback, so each
 * test completes a CompletableDeferred from it and awaits that. The backend keeps its rooms
 * between tests, so the last test removes Bea from its room afterwards.
 */
package org.melmevik.polyplus.client.social

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.gui.MessageTimeline
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.waitFor

class GroupRoomsTest {
    companion object {
        private lateinit var services: SignedInBackend
        private val alex get() = services.accounts[0]
        private val bea get() = services.accounts[1]

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend("Alex", "Bea")
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()
    }

    @Test
    fun `a group made with a friend leads the list, and leaves it once the backend no longer lists it`() = runBlocking<Unit> {
        services.signInAs(alex)
        val beaId = bea.getProfileId().toString()
        val made = CompletableDeferred<Result<GroupSummary>>()
        GroupsRepository.createGroup("Trip", listOf(beaId)) { made.complete(it) }
        // Awaiting the deferred suspends the test until the backend's reply reaches the callback.
        val group = made.await().getOrThrow()
        // The creator is a member alongside the invited friend.
        assertEquals(setOf(alex.getProfileId().toString(), beaId), group.members.toSet())
        assertEquals(group, GroupsRepository.groups.value.first())

        // Bea sees the room, then leaves it; her next sync drops it from the list.
        services.signInAs(bea)
        assertEquals(listOf(group.id), GroupsApi.rooms().getOrThrow().map { it.id })
        // Bea removes herself; adding her back afterwards is refused, as the next line checks.
        GroupsApi.removeMember(group.id, beaId).getOrThrow()
        assertTrue(GroupsApi.addMember(group.id, beaId).isFailure)
        // The local list drops the room only once syncPublicRooms runs for Bea.
        GroupsRepository.syncPublicRooms().join()
        assertTrue(GroupsRepository.groups.value.none { it.id == group.id })
    }

    /** Read marks: sendMessageAndReplace, acknowledgeLatest and markReadAndRetry over the backend's room. */
    @Test
    fun `a room's message is sent once and the other member has the room unread until they read it, a mark the backend keeps`() = runBlocking<Unit> {
        services.signInAs(alex)
        val made = CompletableDeferred<Result<GroupSummary>>()
        GroupsRepository.createGroup("Plans", listOf(bea.getProfileId().toString())) { made.complete(it) }
        val room = made.await().getOrThrow().id
        // join waits for the whole send, including the pending copy's replacement.
        GroupsRepository.sendMessage(room, "hi").join()
        // the pending copy gave way to the backend's
        val sent = GroupsRepository.messagesFlow(room).value.single()
        assertEquals("hi", sent.content)
        // The message now carries the backend's id, which is no longer pending.
        assertFalse(GroupsRepository.isPending(sent.id))

        services.signInAs(bea)
        fun unread() = GroupsRepository.groups.value.first { it.id == room }.unread
        // Synced as Bea, the room counts as unread because she has not marked Alex's message.
        GroupsRepository.syncPublicRooms().join()
        assertTrue(unread())
        val reached = CompletableDeferred<Long?>()
        // The callback receives the id the mark reached, which must be the one message sent.
        GroupsRepository.acknowledge(room, null, Instant.now()) { reached.complete(it) }
        assertEquals(sent.id, reached.await())
        assertFalse(unread())
        // A fresh sync still finds the room read, so the mark was stored on the backend.
        GroupsRepository.syncPublicRooms().join()
        assertFalse(unread())
    }

    /** On the Social page: ConversationReadEffect, which the conversation's timeline runs while it shows. */
    @Test
    fun `a room shown in its timeline is marked read on the backend, up to its newest message sent`() = runBlocking<Unit> {
        services.signInAs(alex)
        val made = CompletableDeferred<Result<GroupSummary>>()
        GroupsRepository.createGroup("Squad", listOf(bea.getProfileId().toString())) { made.complete(it) }
        val room = made.await().getOrThrow().id
        GroupsRepository.sendMessage(room, "hi").join()
        val sent = GroupsRepository.messagesFlow(room).value.single()

        services.signInAs(bea)
        val beaId = bea.getProfileId().toString()
        // Bea's own reply is still on its way (a pending id): it is no read mark.
        val replying = GroupMessage(Long.MAX_VALUE, beaId, "on my way", Instant.now().toString())
        // The timeline shows both messages, viewed as Bea, in group mode; rendering runs its
        // effects, including the read mark.
        val scene = ImageComposeScene(400, 300) { MessageTimeline(Modifier, listOf(sent, replying), beaId, room, emptyList(), group = true) }
        try {
            // Each pass renders a frame and reads the backend's stored mark directly, until Bea
            // has one.
            waitFor {
                scene.render(System.nanoTime()).close()
                services.backend.groups.groups.getValue(room).readMarks[beaId] != null
            }
            // The mark is the newest message that is not pending, Alex's "hi".
            assertEquals(sent.id, services.backend.groups.groups.getValue(room).readMarks[beaId])
            GroupsRepository.syncPublicRooms().join()
            // After a sync, the repository also shows the room as read.
            assertFalse(GroupsRepository.groups.value.first { it.id == room }.unread)
        } finally {
            scene.close()
            // Bea leaves, as the other tests count her rooms.
            GroupsApi.removeMember(room, beaId)
        }
    }
}
