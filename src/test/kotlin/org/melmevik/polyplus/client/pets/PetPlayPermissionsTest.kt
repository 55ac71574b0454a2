package org.melmevik.polyplus.client.pets

import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Pet play: who lets whose pets play together, and how the setting reads off the wire. */
class PetPlayPermissionsTest {
    private val me = UUID.randomUUID()
    private val a = UUID.randomUUID()
    private val b = UUID.randomUUID()
    private val c = UUID.randomUUID()
    private val noFriends: (UUID) -> Boolean = { false }

    @Test
    fun `play is allowed only when both sides allow it`() {
        val permissions = PetPlayPermissions()
        // Nobody known yet: everyone plays with everyone.
        assertTrue(permissions.allows(a, b, me, PetPlay.EVERYONE, noFriends))

        permissions.applyChange(a, PetPlay.OFF, emptyList())
        assertFalse(permissions.allows(a, b, me, PetPlay.EVERYONE, noFriends))
        assertFalse(permissions.allows(b, a, me, PetPlay.EVERYONE, noFriends))
        assertFalse(permissions.plays(a, me, PetPlay.EVERYONE))

        // FRIENDS needs the other on the list, whichever side asks.
        permissions.applyChange(a, PetPlay.FRIENDS, listOf(c))
        assertFalse(permissions.allows(b, a, me, PetPlay.EVERYONE, noFriends))
        assertTrue(permissions.allows(c, a, me, PetPlay.EVERYONE, noFriends))
        // A change replaces the whole list.
        permissions.applyChange(a, PetPlay.FRIENDS, listOf(b))
        assertTrue(permissions.allows(b, a, me, PetPlay.EVERYONE, noFriends))
        assertFalse(permissions.allows(c, a, me, PetPlay.EVERYONE, noFriends))

        // Forgetting b strips it from a's list too.
        permissions.forget(listOf(b))
        assertFalse(permissions.allows(b, a, me, PetPlay.EVERYONE, noFriends))
    }

    @Test
    fun `the local player is answered from its own setting and follow list, never the cache`() {
        val permissions = PetPlayPermissions()
        permissions.applyChange(me, PetPlay.OFF, emptyList())
        assertTrue(permissions.allows(me, a, me, PetPlay.EVERYONE, noFriends))
        assertFalse(permissions.allows(me, a, me, PetPlay.FRIENDS, noFriends))
        assertTrue(permissions.allows(me, a, me, PetPlay.FRIENDS) { it == a })
        assertFalse(permissions.plays(me, me, PetPlay.OFF))
    }

    @Test
    fun `a snapshot ranks off over friends over everyone and replaces follow lists`() {
        val permissions = PetPlayPermissions()
        permissions.applyChange(a, PetPlay.FRIENDS, listOf(c))
        permissions.applySnapshot(
            players = listOf(a, b, c),
            off = listOf(b),
            friendLists = mapOf(a to listOf(me), b to listOf(a)),
        )
        // b is in both the friend lists and off: off wins.
        assertFalse(permissions.plays(b, me, PetPlay.EVERYONE))
        // a's list is the snapshot's: c from before the snapshot is gone, the local player is on it.
        assertFalse(permissions.allows(c, a, me, PetPlay.EVERYONE, noFriends))
        assertTrue(permissions.allows(me, a, me, PetPlay.EVERYONE, noFriends))

        permissions.clear()
        assertTrue(permissions.allows(a, b, me, PetPlay.EVERYONE, noFriends))
    }

    @Test
    fun `the wire form is a name or an on-off switch`() {
        val list = ListSerializer(PetPlaySerializer)
        assertEquals(
            listOf(PetPlay.EVERYONE, PetPlay.OFF, PetPlay.FRIENDS, PetPlay.EVERYONE, PetPlay.EVERYONE),
            Json.decodeFromString(list, """[true, false, "friends", "true", {"x": 1}]"""),
        )
        assertEquals("""["off","friends"]""", Json.encodeToString(list, listOf(PetPlay.OFF, PetPlay.FRIENDS)))
    }
}
