package org.melmevik.polyplus.client.social

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.network.http.responses.GroupSummary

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
        val group = made.await().getOrThrow()
        assertEquals(setOf(alex.getProfileId().toString(), beaId), group.members.toSet())
        assertEquals(group, GroupsRepository.groups.value.first())

        // Bea sees the room, then leaves it; her next sync drops it from the list.
        services.signInAs(bea)
        assertEquals(listOf(group.id), GroupsApi.rooms().getOrThrow().map { it.id })
        GroupsApi.removeMember(group.id, beaId).getOrThrow()
        assertTrue(GroupsApi.addMember(group.id, beaId).isFailure)
        GroupsRepository.syncPublicRooms().join()
        assertTrue(GroupsRepository.groups.value.none { it.id == group.id })
    }
}
