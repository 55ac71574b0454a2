/*
 * Checks the path a kill takes from a server's custom payload to a played moment effect. The
 * catalogue and a realtime subscription tell the client which effect cosmetic the killer wears.
 * The loaded level holds both players, so the victim's position can be read from it.
 * MomentEffects.current is swapped for a recorder, so plays are collected in a list instead of
 * drawn. The same payload is sent before and after the channel is registered, and only the second
 * one is expected to play. The effects, the connection and the level are put back in finally,
 * since they are state shared across the process.
 */
package org.melmevik.polyplus.client.cosmetics.moments

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.websocket.PolyConnection

class MomentsTest {
    @Test
    fun `a kill told on the moment channel, once the server announces it, plays the killer's moment effect at the victim`() {
        SignedInBackend("Steve").use { services ->
            val minecraft = Minecraft.getInstance()
            PolyConnection.reconnect()
            await("connected") { PolyConnection.isConnected() }
            // Fresh random ids keep these two players apart from any account the backend already
            // knows.
            val killer = UUID.randomUUID()
            val victim = UUID.randomUUID()
            services.backend.publishCosmetic(81, "effect", "Sparks", "effect_b", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(killer, 81, "effect_b")
            // Forcing a reload makes the catalogue pick up cosmetic 81, which was published after
            // the client started.
            runBlocking { CosmeticCatalog.loadCatalog(true) }
            val level = minecraft.level
            // The victim stands at (3, 64, -2), so the position asserted later can only have come
            // from that entity.
            minecraft.loadLevel(ClientLevel().apply {
                addEntity(Player(EntityType.PLAYER).apply { setUUID(killer) })
                addEntity(Player(EntityType.PLAYER).apply { setUUID(victim); setPos(3.0, 64.0, -2.0) })
            }, "test")
            // Kept so the real effects can be put back in finally.
            val effects = MomentEffects.current
            val plays = CopyOnWriteArrayList<MomentPlay>()
            MomentEffects.current = object : MomentEffects {
                override fun play(play: MomentPlay) = plays.add(play)
            }
            val connection = ClientPacketListener(minecraft)
            val channel = Identifier("polyplus", "moment")
            // Four longs of 8 bytes each make 32 bytes: the killer's UUID as its high then low
            // half, then the victim's in the same order.
            val kill = ByteBuffer.allocate(32).putLong(killer.mostSignificantBits).putLong(killer.leastSignificantBits)
                .putLong(victim.mostSignificantBits).putLong(victim.leastSignificantBits).array()
            try {
                connection.onJoin()
                // Resubscribing after the level is loaded asks for the cosmetics of the players
                // now present, the killer among them.
                CosmeticSync.resubscribeVisiblePlayers()
                await("the killer's effect known") { CosmeticCatalog.getRemoteEquipped(killer)?.equipped == mapOf(BodySlot.EffectB to 81) }
                // Not announced yet: dropped.
                connection.onCustomPayload(channel, kill)
                // Three ticks give any queued play the chance to run before the check that nothing
                // was played.
                repeat(3) { minecraft.tick() }
                assertTrue(plays.isEmpty())

                connection.onRegisterChannels(listOf(channel))
                connection.onCustomPayload(channel, kill)
                await("played") { minecraft.tick(); plays.isNotEmpty() }
                val play = plays.single()
                // The play is expected detached, and the next assertion shows its position is the
                // victim's and not the killer's.
                assertEquals(listOf(Moment.Kill, killer, 81, true), listOf(play.moment, play.wearer, play.cosmeticId, play.detached))
                assertEquals(listOf(3.0, 64.0, -2.0), listOf(play.x, play.y, play.z))
            } finally {
                MomentEffects.current = effects
                connection.onDisconnect()
                minecraft.loadLevel(level, "test")
            }
        }
    }
}
