package org.melmevik.polyplus.compat.distanthorizons

import com.seibel.distanthorizons.core.api.internal.ClientApi
import com.seibel.distanthorizons.core.api.internal.SharedApi
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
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
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.LobbyEvents

/** C1: Distant Horizons takes in no chunk and no level of the lobby's scene, and lets its render state go; a world's go through. */
class DhLobbyGuardTest {
    private fun load(level: ClientLevel, x: Int) {
        val chunk = LevelChunk(level, ChunkPos(x, 0), UpgradeData.EMPTY, LevelChunkTicks(), LevelChunkTicks(), 0L, arrayOf(), null, null)
        level.chunkSource.replaceWithPacketData(x, 0, ClientboundLevelChunkPacketData(chunk))
    }

    @Test
    fun `the lobby's scene level is kept from Distant Horizons once built, a world's level is not`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        // Distant Horizons starts (its client entrypoint); its first render hook sets the guard up.
        ClientApi.onInitializeClient()
        assertFalse(DhLobbyGuard.skipRender())
        val scene = ClientLevel()
        val world = ClientLevel()
        LobbyEvents.built(scene)
        load(scene, 0)
        load(world, 0)
        load(world, 1)
        // Its world: the singleplayer one while an integrated server runs.
        val levels = if (Minecraft.getInstance().hasSingleplayerServer()) SharedApi.clientServerWorld.levels else SharedApi.clientWorld.levels
        assertFalse(scene in levels)
        assertEquals(setOf(ChunkPos(0, 0), ChunkPos(1, 0)), levels[world]?.chunks)

        // The scene's LODs were the last drawn: its end lets DH's render state go, a world's stays.
        val sceneWrapper = object : ILevelWrapper { override val wrappedMcObject: Any = scene }
        ClientApi.renderLods(sceneWrapper)
        LobbyEvents.ended()
        assertNull(ClientApi.RENDER_STATE.clientLevelWrapper)
        val worldWrapper = object : ILevelWrapper { override val wrappedMcObject: Any = world }
        ClientApi.renderLods(worldWrapper)
        LobbyEvents.ended()
        assertSame(worldWrapper, ClientApi.RENDER_STATE.clientLevelWrapper)
    }
}
