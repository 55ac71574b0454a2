/*
 * Checks that body slots are serialized under their API names and that an unknown name decodes as
 * Unknown rather than failing.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.builtins.ListSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient

class ApiEnumTest {
    @Test
    fun `slots travel as their API names and a name this client lacks reads as Unknown`() {
        val slots = ListSerializer(BodySlot.serializer())
        assertEquals("[\"left_hand\",\"effect_b\"]", PolyPlusClient.JSON.encodeToString(slots, listOf(BodySlot.LeftHand, BodySlot.EffectB)))
        // "jetpack" is a name this client lacks, so it decodes as Unknown.
        assertEquals(listOf(BodySlot.Cape, BodySlot.Unknown), PolyPlusClient.JSON.decodeFromString(slots, "[\"cape\",\"jetpack\"]"))
    }
}
