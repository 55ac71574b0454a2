/*
 * Tests LobbyApi's refusal and failure paths. A start on a scene id the store doesn't hold returns
 * an empty Optional and leaves the phase IDLE. A scene admitted to LobbySceneStore with bytes that
 * aren't a scene does start: it sits in LOADING and, once the client has ticked, ends FAILED. The
 * client comes from KnotClient unless PolyPlusClient is already initialized. The stored scene is
 * deleted in failedSession's finally block, so the store is left as it was found.
 */
package org.melmevik.polyplus.api.lobby

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.screens.overTheGamesTitle
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.LobbySnapshot

/** Another mod starts a lobby session through LobbyApi and follows it through its handle. */
class LobbyApiTest {
    /**
     * Every call returns a constant, with no other avatars, so the session has nothing to react to
     * but its scene.
     */
    private val inputs = object : LobbyInputs {
        override fun elapsedSeconds() = 0.0
        override fun clock() = 6_000L
        override fun mouseX() = 0f
        override fun mouseY() = 0f
        override fun aspect() = 16f / 9f
        override fun others() = emptyList<Avatar>()
        override fun reveal() = "none"
    }

    @Test
    fun `a session on an unknown scene is not started, and one whose scene can't be read ends failed`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        assertFalse(LobbyApi.start("captured:nowhere", inputs, LobbyMode.EMBEDDED).isPresent)
        assertEquals(LobbyPhase.IDLE, LobbyApi.phase())

        // A captured scene whose file holds no scene.
        val capture = LobbySceneEntry(
            "", "", "world:broken", "Broken", "minecraft:plains", 6_000L, 1.0, System.currentTimeMillis(), 0L, 8, 8,
            LobbySnapshot.dataVersion, LobbySceneEntry.ORIGIN_WORLD, manual = true, y = 64,
        )
        // The id given to LobbyApi comes from named(capture), not from the capture's own empty
        // first fields.
        val entry = LobbySceneStore.named(capture)
        var saved = false
        // admit reports its result through the callback, so tickUntil waits on the flag before
        // availability is checked.
        LobbySceneStore.admit(capture, "not a scene".toByteArray()) { saved = it }
        assertTrue(tickUntil { saved })
        assertTrue(LobbyApi.isSceneAvailable(entry.id))
        // The failed session ends where the lobby screen isn't up (its tick would fall back to the vanilla menu for the run).
        overTheGamesTitle { failedSession(minecraft, entry) }
        assertEquals(LobbyPhase.IDLE, LobbyApi.phase())
    }

    private fun failedSession(minecraft: Minecraft, entry: LobbySceneEntry) {
        val handle = LobbyApi.start(entry.id, inputs, LobbyMode.EMBEDDED).get()
        try {
            var ended = false
            handle.onEnded { ended = true }
            assertEquals(LobbyPhase.LOADING, handle.phase())
            // A wall-clock cap of 10 seconds, with a tick and a 20 ms sleep per pass, bounds the
            // wait at about 500 passes.
            val deadline = System.currentTimeMillis() + 10_000
            while (!ended && System.currentTimeMillis() < deadline) {
                minecraft.tick()
                Thread.sleep(20)
            }
            assertTrue(ended)
            assertEquals(LobbyPhase.FAILED, handle.phase())
            // A failed session exposes no level and gives no field of view for any base value.
            assertTrue(handle.level() == null && !handle.fov(70f).isPresent)
        } finally {
            // stop and delete run even when an assertion fails, so later tests don't meet this
            // session or the broken scene.
            handle.stop()
            LobbySceneStore.delete(entry)
        }
    }
}
