/*
 * Plays through a server session in real time. It sets a level, a player and a current server,
 * then ticks once a second for 11 seconds so currentPlaceMillis passes 10 seconds. It then clears
 * all three and ticks again to close the session. Saving can finish after that tick, so the test
 * polls the player's log and compares the entry with the one read before, since earlier runs can
 * leave sessions and time under the same key.
 */
package org.melmevik.polyplus.client.stats

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Time played on a server is recorded for the player under the server's address, once the session is long enough. */
class PlaySessionsTest {
    @Test
    fun `a session on a server is saved under its address when the player leaves`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // The key uses the address in lower case, while the server is given as Play.Example.net.
        val key = PlaySessions.SERVER_PREFIX + "play.example.net"
        val before = PlaySessions.log(ClientPlatform.localPlayerUuid()).spots[key]
        minecraft.loadLevel(ClientLevel(), "test")
        minecraft.player = LocalPlayer()
        minecraft.currentServer = ServerData("Play", "Play.Example.net", ServerData.Type.OTHER)
        try {
            minecraft.tick()
            repeat(11) {
                Thread.sleep(1_000)
                minecraft.tick()
            }
            assertTrue(PlaySessions.currentPlaceMillis()!! >= 10_000L)
        } finally {
            minecraft.currentServer = null
            minecraft.player = null
            minecraft.loadLevel(null, "test")
        }
        minecraft.tick() // no place any more: the session is closed and saved
        var spot = PlaySessions.log(ClientPlatform.localPlayerUuid()).spots[key]
        // Polls up to 50 times, 100 ms apart, for at most about 5 seconds, until the entry exists
        // and differs from the one read before.
        for (wait in 1..50) {
            if (spot != null && spot != before) break
            Thread.sleep(100)
            spot = PlaySessions.log(ClientPlatform.localPlayerUuid()).spots[key]
        }
        assertNotNull(spot)
        assertEquals("Play", spot!!.name)
        // The count must be exactly one higher and the time at least 10,000 ms higher: for
        // example, 2 sessions and 30,000 ms before must become 3 sessions and at least 40,000 ms.
        assertEquals((before?.sessions ?: 0) + 1, spot.sessions)
        assertTrue(spot.millis - (before?.millis ?: 0L) >= 10_000L)
    }
}
