package org.melmevik.polyplus.client.party

import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** The program's start runs Parties.initialize: the voice HUD is registered, and a closed connection ends the party session. */
class PartiesTest {
    @Test
    fun `the party voice HUD is registered at start, and a dropped connection clears the party with a client tick`() {
        SignedInBackend("Alex").use { services ->
            val alex = services.steve.getProfileId()!!
            try {
                assertTrue(HudManager.huds.any { it is PartyVoiceHud })
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(alex) }
                // The party session's reset, queued when an earlier connection closed, runs first.
                Minecraft.getInstance().tick()
                runBlocking { PartyRepository.create().join() }
                assertNotNull(PartyRepository.party.value)

                runBlocking { services.backend.realtime.drop(alex) }
                // The reset is queued for the main thread: it lands with a client tick.
                waitFor { Minecraft.getInstance().tick(); PartyRepository.party.value == null }
            } finally {
                PartyRepository.reset()
            }
        }
    }
}
