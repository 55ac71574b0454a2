package org.melmevik.polyplus.api.lobby

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient

/** API1: another mod starts a lobby session through LobbyApi and follows it through its handle. */
class LobbyApiTest {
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

        // The bundled backdrops are listed, but their scene files don't ship in this build.
        val scene = "bundled:snowy_village"
        assertTrue(LobbyApi.isSceneAvailable(scene))
        val handle = LobbyApi.start(scene, inputs, LobbyMode.EMBEDDED).get()
        try {
            var ended = false
            handle.onEnded { ended = true }
            assertEquals(LobbyPhase.LOADING, handle.phase())
            val deadline = System.currentTimeMillis() + 10_000
            while (!ended && System.currentTimeMillis() < deadline) {
                minecraft.tick()
                Thread.sleep(20)
            }
            assertTrue(ended)
            assertEquals(LobbyPhase.FAILED, handle.phase())
            assertTrue(handle.level() == null && !handle.fov(70f).isPresent)
        } finally {
            handle.stop()
        }
        assertEquals(LobbyPhase.IDLE, LobbyApi.phase())
    }
}
