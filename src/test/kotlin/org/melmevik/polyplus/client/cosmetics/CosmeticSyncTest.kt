/*
 * Runs the client's cosmetic sync against a fake backend, with Steve signed in and connected over
 * the realtime channel for the whole class. Each test publishes cosmetics and grants them to a
 * random player id, then either loads a client level that holds that player or feeds the packet
 * listener. It then waits until the catalogue's remote equipment, the asset cache or the pet
 * manager reflects the change. The remote player's own changes are simulated by sending
 * player_cosmetic_equipped messages to Steve's profile. Each test saves Minecraft's current level
 * and restores it in finally, and most drop the remote entry so a later test's world doesn't
 * inherit it.
 */
package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import java.nio.file.Files
import java.util.EnumSet
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.player.RemotePlayer
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.await
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.emotes.duo.DuoEmoteState
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.pets.PetManager

class CosmeticSyncTest {
    companion object {
        private lateinit var services: SignedInBackend
        private val backend get() = services.backend
        private val steve get() = services.steve

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend()
            // Connecting once, before any test runs, lets every test's realtime messages reach
            // Steve's client; await gives up after about thirty seconds.
            PolyConnection.reconnect()
            await("connected") { PolyConnection.isConnected() }
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()
    }

    @Test
    fun `what the players in view wear is asked for, taken in, loaded, followed and trimmed once taken off`() {
        // A random id keeps Alex apart from the signed-in accounts and from the ids used by
        // earlier tests.
        val alex = UUID.randomUUID()
        backend.publishCosmetic(11, "hat", "Crown", "hat", bundle("manifest.json" to "{}"))
        backend.publishCosmetic(12, "wings", "Wings", "wings", bundle("manifest.json" to "{}"))
        backend.grantCosmetic(alex, 11, "hat")
        // A forced catalogue load, so the definitions of 11 and 12 are known before anyone wears
        // them.
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
        // Alex is added to the level before it is loaded into the client.
        minecraft.loadLevel(ClientLevel().apply { addEntity(Player(EntityType.PLAYER).apply { setUUID(alex) }) }, "test")
        try {
            // Asks the backend about the players in view, which in this level is Alex alone.
            CosmeticSync.resubscribeVisiblePlayers()
            await("Alex's hat known") { CosmeticCatalog.getRemoteEquipped(alex)?.equipped == mapOf(BodySlot.Hat to 11) }
            val crown = CosmeticCatalog.getCosmeticDefinition(11)!!
            await("the crown loaded") { CosmeticAssetCache.isReady(crown) }

            // Alex puts wings on and takes the crown off.
            runBlocking {
                // One message per slot, in order: wings on with 12, then the hat cleared with a
                // JSON null.
                for ((slot, id) in listOf("wings" to 12, "hat" to null)) backend.realtime.send(steve.getProfileId()!!, buildJsonObject {
                    put("type", "player_cosmetic_equipped"); put("player", alex.toString()); put("slot", slot)
                    put("cosmetic_id", id?.let { kotlinx.serialization.json.JsonPrimitive(it) } ?: JsonNull)
                })
            }
            await("Alex's change followed") { CosmeticCatalog.getRemoteEquipped(alex)?.equipped == mapOf(BodySlot.Wings to 12) }
            val wings = CosmeticCatalog.getCosmeticDefinition(12)!!
            await("the wings loaded") { CosmeticAssetCache.isReady(wings) }
            // Once the hat is cleared nobody here wears 11, so trimming unloads the crown and
            // keeps the wings Alex still has on.
            CosmeticSync.trimAssets()
            assertFalse(CosmeticAssetCache.isReady(crown))
            assertTrue(CosmeticAssetCache.isReady(wings))
            // Other players an earlier session saw may still wear theirs: Alex's wings count, the crown he took off doesn't.
            val worn = CosmeticSync.wornCosmetics()
            assertTrue(12 in worn && 11 !in worn, "worn: $worn")
        } finally {
            // Restores the level saved above, which may be null, so that later tests start from
            // the same world.
            minecraft.loadLevel(level, "test")
        }
    }

    @Test
    fun `leaving the world trims what nobody wears a second later`() {
        backend.publishCosmetic(21, "hat", "Top Hat", "hat", bundle("manifest.json" to "{}"))
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val hat = CosmeticCatalog.getCosmeticDefinition(21)!!
        // The hat is loaded and ready before the world is joined and left.
        assertTrue(runBlocking { CosmeticAssetCache.ensureCosmeticLoaded(21) })
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
        minecraft.loadLevel(ClientLevel(), "join")
        // Passing null leaves the world; the trim is due one second later, which is twenty client
        // ticks.
        minecraft.loadLevel(null, "leave")
        try {
            // Nineteen ticks keep the hat loaded and the twentieth unloads it, which pins the
            // delay at exactly twenty ticks.
            repeat(19) { minecraft.tick() }
            assertTrue(CosmeticAssetCache.isReady(hat))
            minecraft.tick()
            assertFalse(CosmeticAssetCache.isReady(hat))
        } finally {
            minecraft.loadLevel(level, "test")
        }
    }

    @Test
    fun `a player coming into view is asked about within twenty ticks`() {
        val alex = UUID.randomUUID()
        backend.publishCosmetic(31, "hat", "Beret", "hat", bundle("manifest.json" to "{}"))
        backend.grantCosmetic(alex, 31, "hat")
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
        minecraft.loadLevel(ClientLevel(), "test")
        try {
            // Added after the level is loaded, so the ask made on joining can't see Alex; only the
            // check within the next twenty ticks can.
            minecraft.level!!.addEntity(Player(EntityType.PLAYER).apply { setUUID(alex) })
            repeat(20) { minecraft.tick() }
            await("Alex's beret known") { CosmeticCatalog.getRemoteEquipped(alex)?.equipped == mapOf(BodySlot.Hat to 31) }
        } finally {
            minecraft.loadLevel(level, "test")
            CosmeticCatalog.removeRemote(alex)
        }
    }

    @Test
    fun `joining a world asks at once what its players wear`() {
        val alex = UUID.randomUUID()
        backend.publishCosmetic(41, "hat", "Fez", "hat", bundle("manifest.json" to "{}"))
        backend.grantCosmetic(alex, 41, "hat")
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
        try {
            // Alex is already in the level when it is loaded and no ticks run, so the ask must
            // come from the join itself.
            minecraft.loadLevel(ClientLevel().apply { addEntity(Player(EntityType.PLAYER).apply { setUUID(alex) }) }, "join")
            await("Alex's fez known") { CosmeticCatalog.getRemoteEquipped(alex)?.equipped == mapOf(BodySlot.Hat to 41) }
        } finally {
            minecraft.loadLevel(level, "test")
            CosmeticCatalog.removeRemote(alex)
        }
    }

    @Test
    fun `the pet a player wears follows them in and goes when they take it off`() {
        val alex = UUID.randomUUID()
        backend.publishCosmetic(61, "pet", "Fox", "pet", bundle("manifest.json" to "{}"))
        backend.grantCosmetic(alex, 61, "pet")
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
        try {
            minecraft.loadLevel(ClientLevel().apply { addEntity(Player(EntityType.PLAYER).apply { setUUID(alex) }) }, "join")
            // Each poll also ticks the client, so the pet manager can act on Alex's known
            // equipment between checks.
            await("Alex's fox out") { minecraft.tick(); PetManager.currentPetCosmeticId(alex) == 61 }
            runBlocking {
                backend.realtime.send(steve.getProfileId()!!, buildJsonObject {
                    // Clearing the pet slot with a JSON null must remove the fox within the
                    // following ticks.
                    put("type", "player_cosmetic_equipped"); put("player", alex.toString()); put("slot", "pet"); put("cosmetic_id", JsonNull)
                })
            }
            await("Alex's fox gone") { minecraft.tick(); PetManager.currentPetCosmeticId(alex) == null }
        } finally {
            minecraft.loadLevel(level, "test")
            CosmeticCatalog.removeRemote(alex)
        }
    }

    @Test
    fun `a player the server lists is asked about, and one it unlists loses their cosmetics`() {
        val alex = UUID.randomUUID()
        backend.publishCosmetic(51, "hat", "Cap", "hat", bundle("manifest.json" to "{}"))
        backend.grantCosmetic(alex, 51, "hat")
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        // A packet listener built directly, so the test can feed it player-list packets without a
        // real server connection.
        val server = ClientPacketListener(Minecraft.getInstance())
        server.onPacket(ClientboundPlayerInfoUpdatePacket(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER), listOf(
            ClientboundPlayerInfoUpdatePacket.Entry(alex, GameProfile(alex, "Alex")))))
        await("Alex's cap known") { CosmeticCatalog.getRemoteEquipped(alex)?.equipped == mapOf(BodySlot.Hat to 51) }

        server.onPacket(ClientboundPlayerInfoRemovePacket(listOf(alex)))
        // The removal clears Alex's entry at once, with no wait; only the unsubscribe message to
        // the backend is awaited.
        assertEquals(null, CosmeticCatalog.getRemoteEquipped(alex))
        await("unsubscribed from Alex") {
            // Scans every packet the fake backend received for an unsubscribe_cosmetics packet
            // whose text mentions Alex's id anywhere.
            backend.realtime.received.any { (_, packet) -> packet["type"]?.jsonPrimitive?.content == "unsubscribe_cosmetics" && alex.toString() in packet.toString() }
        }
    }

    @Test
    fun `a player in the level wears what they put on once its asset is attached, and not after taking it off`() {
        val alex = UUID.randomUUID()
        backend.publishCosmetic(66, "hat", "Halo", "hat", bundle("manifest.json" to """{"kind":"item"}"""))
        backend.grantCosmetic(alex, 66, "hat")
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
        val world = ClientLevel()
        // The RemotePlayer is added to the world before the join, so the ask made on joining
        // covers him.
        val player = RemotePlayer(world, GameProfile(alex, "Alex")).also(world::addEntity)
        try {
            minecraft.loadLevel(world, "join")
            // The halo counts as on only when equippedSlot reports cosmetic 66 for the hat slot;
            // the message is shown if tickUntil returns false.
            assertTrue(tickUntil { CosmeticApi.equippedSlot(player, BodySlot.Hat)?.cosmetic?.cosmeticId == 66 }, "the halo is on Alex")
            runBlocking {
                backend.realtime.send(steve.getProfileId()!!, buildJsonObject {
                    put("type", "player_cosmetic_equipped"); put("player", alex.toString()); put("slot", "hat"); put("cosmetic_id", JsonNull)
                })
            }
            assertTrue(tickUntil { CosmeticApi.equippedSlot(player, BodySlot.Hat) == null }, "the halo is off Alex")
        } finally {
            minecraft.loadLevel(level, "test")
            CosmeticCatalog.removeRemote(alex)
        }
    }

    @Test
    fun `the test crowd keeps what spawn gave it across a refresh, while a real player in view is asked about`() {
        val alex = UUID.randomUUID()
        backend.publishCosmetic(71, "hat", "Bowler", "hat", bundle("manifest.json" to "{}"))
        backend.grantCosmetic(alex, 71, "hat")
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val minecraft = Minecraft.getInstance()
        val loader = FabricLoader.getInstance()
        val gameDir = loader.gameDir
        val level = minecraft.level
        // The game folder is pointed at a fresh temporary one before the dev bundle is written,
        // and it is restored last in finally.
        loader.setGameDir(Files.createTempDirectory("dev-crowd"))
        Files.createDirectories(DevBundles.folder)
        Files.write(DevBundles.folder.resolve("halo.zip"), bundle("manifest.json" to """{"kind":"item"}"""))
        minecraft.loadLevel(ClientLevel(), "test")
        // A local player is set for the crowd spawn and cleared again in finally.
        minecraft.player = LocalPlayer(minecraft.level!!, GameProfile(UUID.randomUUID(), "Steve"))
        try {
            // DevBundles.load reads halo.zip as a hat, and its definition id is what each crowd
            // member should wear.
            val halo = runBlocking { DevBundles.load("halo", "hat") }.getOrThrow().definition.id
            DevCrowd.spawn(2, "halo").getOrThrow()
            minecraft.level!!.addEntity(RemotePlayer(minecraft.level!!, GameProfile(alex, "Alex")))
            // This refresh must ask about Alex while leaving what the spawn gave the crowd members
            // in place.
            CosmeticSync.refreshVisibleSubscriptions()
            await("Alex's bowler known") { CosmeticCatalog.getRemoteEquipped(alex)?.equipped == mapOf(BodySlot.Hat to 71) }
            // After the refresh, every crowd member still maps only the hat slot to the halo.
            for (member in DevCrowd.ids) assertEquals(mapOf(BodySlot.Hat to halo), CosmeticCatalog.getRemoteEquipped(member)?.equipped)
        } finally {
            // Undoes the setup in reverse order: crowd, dev bundles, local player, level, then the
            // game folder.
            DevCrowd.clear()
            DevBundles.clear()
            minecraft.player = null
            minecraft.loadLevel(level, "test")
            loader.setGameDir(gameDir)
            CosmeticCatalog.removeRemote(alex)
        }
    }

    @Test
    fun `a duo ask the backend refuses is told to the player and cleared`() {
        // The ask targets a random id that isn't online, so the backend refuses it; the await
        // waits for the ask to leave the sent ones.
        DuoEmoteState.request(41, UUID.randomUUID()).getOrThrow()
        await("the refused ask cleared") { !DuoEmoteState.hasSentAsks() }
        // The refusal's notice, read at the current time, must be exactly this text.
        assertEquals("Someone isn't online right now", DuoEmotes.visibleNotice(System.currentTimeMillis()))
    }
}
