/*
 * Uses Distant Horizons' own client API to check that the lobby's scene never gets into DH's world
 * data. Fabric's chunk event is collected alongside, to show the scene's chunks did load and were
 * only kept from DH. Joining an integrated-server world must drop DH's render state for the scene.
 * Two chunks fed into the world must then be the only ones DH holds for it. A second test runs
 * Iris's DH probe with its checked flag reset and expects no log lines.
 */
package org.melmevik.polyplus.compat.distanthorizons

import com.seibel.distanthorizons.core.api.internal.ClientApi
import com.seibel.distanthorizons.core.api.internal.SharedApi
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.UpgradeData
import net.minecraft.world.ticks.LevelChunkTicks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.lobby.midnightFeed
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.install
import org.melmevik.polyplus.compat.iris.IrisLobbyDh
import org.melmevik.polyplus.compat.readAgain
import org.melmevik.polyplus.logged
import org.melmevik.polyplus.mixin.field
import org.melmevik.polyplus.mixin.handler
import org.melmevik.polyplus.compat.uninstall

/** Distant Horizons takes in no chunk and no level of the lobby's scene, and lets its render state go when a world is joined; a world's go through. */
class DhLobbyGuardTest {
    /**
     * Builds an empty chunk at (x, 0) and hands it to the level as packet data, which fires the
     * normal client chunk-load path.
     */
    private fun load(level: ClientLevel, x: Int) {
        val chunk = LevelChunk(level, ChunkPos(x, 0), UpgradeData.EMPTY, LevelChunkTicks(), LevelChunkTicks(), 0L, arrayOf(), null, null)
        level.chunkSource.replaceWithPacketData(x, 0, ClientboundLevelChunkPacketData(chunk))
    }

    @Test
    fun `the lobby's scene is kept from Distant Horizons and let go on joining a world, whose chunks and frames it takes`() {
        val minecraft = client()
        install("distanthorizons")
        // Distant Horizons starts (its client entrypoint).
        ClientApi.onInitializeClient()
        // Records every level Fabric reports a chunk load for. The scene appearing here while
        // missing from DH shows DH was kept out, not that nothing loaded.
        val loaded = HashSet<Any>()
        ClientChunkEvents.CHUNK_LOAD.register { level, _ -> loaded += level }
        try {
            val handle = LobbyApi.start("bundled:lush_cave", midnightFeed, LobbyMode.EMBEDDED).get()
            assertTrue(tickUntil { handle.phase() != LobbyPhase.LOADING })
            handle.setVisible(true)
            // One frame with the lobby visible, so DH's render state is set to the scene.
            minecraft.runTick(true)
            // The lobby's frame drew its scene's LODs; none of the scene's chunks was taken in.
            val scene = ClientApi.RENDER_STATE.clientLevelWrapper!!.wrappedMcObject as ClientLevel
            assertTrue(LobbyApi.isLobbyLevel(scene))
            assertTrue(scene in loaded)
            assertFalse(scene in SharedApi.clientWorld.levels)

            // Joining a world ends the lobby: its render state goes; the world's chunks and frames are taken.
            minecraft.launchIntegratedServer("dh", "DH", null)
            assertNull(ClientApi.RENDER_STATE.clientLevelWrapper)
            val world = minecraft.level!!
            load(world, 0)
            load(world, 1)
            minecraft.runTick(true)
            assertFalse(scene in SharedApi.clientServerWorld.levels)
            // Exactly the two chunks loaded above, at x 0 and 1, and none from the scene.
            assertEquals(setOf(ChunkPos(0, 0), ChunkPos(1, 0)), SharedApi.clientServerWorld.levels[world]?.chunks)
            assertSame(world, ClientApi.RENDER_STATE.clientLevelWrapper?.wrappedMcObject)
        } finally {
            minecraft.loadLevel(null, "test")
            uninstall("distanthorizons")
        }
    }

    @Test
    fun `Iris's DH support has every member the lobby's DH hooks take, so its probe warns of none`() {
        install("distanthorizons")
        try {
            // Re-reads the Distant Horizons flag after installing it, so the probe sees the mod.
            readAgain(Mods, "distantHorizons")
            // Resets the flag that makes the check run only once, so this call really runs it.
            IrisLobbyDh.field("checked", false)
            // An empty list of messages logged under the lobby logger means every member the hooks
            // use was found.
            assertEquals(emptyList<String>(), logged("PolyPlus/Lobby") { IrisLobbyDh.handler("check") })
        } finally {
            uninstall("distanthorizons")
            readAgain(Mods, "distantHorizons")
        }
    }
}
