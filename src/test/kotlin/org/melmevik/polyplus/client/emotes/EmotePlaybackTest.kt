/*
 * Exercises emote playback through the emote controller that polyplus$emoteController returns for
 * a player. The first three tests run against a signed-in test backend over the realtime socket.
 * In them a local pick is sent and plays once the backend's start comes back, and other players'
 * emotes start and stop from messages the backend sends. The last test drives EmoteController
 * directly with a replaced clock to check when a play-once animation ends. Each test loads its own
 * ClientLevel and clears it in finally, stopping the controller without telling the server, since
 * the client's level and player are shared.
 */
package org.melmevik.polyplus.client.emotes

import com.mojang.authlib.GameProfile
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.player.RemotePlayer
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.emotes.playback.EmoteController
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/**
 * An emote picked on the wheel goes to the backend, plays on the player when the backend's start comes back, and the stop key ends it there;
 * another player's emote plays (one this player doesn't own, with no catalogue loaded), stops and ends here as the backend says.
 */
class EmotePlaybackTest {
    @Test
    fun `a picked emote plays on the player from the backend's start and the stop key reports its end`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            // Published and then granted, so emote 43 is both defined and owned.
            services.backend.publishCosmetic(43, "emote", "Wave", "emote", emoteBundle())
            services.backend.grantCosmetic(steve, 43)
            PolyPlusClient.refreshCosmetics()
            // Waits until the refresh has loaded both the emote's definition and its ownership.
            assertTrue(tickUntil { CosmeticCatalog.getEmoteDefinition(43) != null && 43 in CosmeticCatalog.ownedEmoteIds() })

            val minecraft = Minecraft.getInstance()
            val level = ClientLevel()
            minecraft.loadLevel(level, "test")
            // Placed at the centre of block (0, 64, 0) and on the ground.
            val player = LocalPlayer(level, GameProfile(steve, "Steve")).apply { snapTo(0.5, 64.0, 0.5, 0f, 0f); setOnGround(true) }
            minecraft.player = player
            val emotes = player.`polyplus$emoteController`()
            try {
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(steve) }
                EmoteWheelOverlay.pick(43, later = false)
                // Ticking until the id appears allows for the round trip to the backend and back.
                assertTrue(tickUntil { emotes.networkedEmoteId == 43 }, "the backend's start plays on the player")

                DuoEmotes.onStopKey(true)
                // No level ticks this local player here, so the test ticks it itself to let the
                // blend-out run to its end.
                assertTrue(tickUntil { player.tick(); !emotes.isActive }, "the emote blends out")
                waitFor {
                    // The backend records each message it gets with its sender; the match needs
                    // Steve's stop_emote with the emote id 43, compared as the string content of
                    // the field.
                    services.backend.realtime.received.any { (from, packet) ->
                        from == steve && packet["type"]?.jsonPrimitive?.content == "stop_emote" && packet["emote_id"]?.jsonPrimitive?.content == "43"
                    }
                }
            } finally {
                // notifyServer = false keeps the cleanup from sending another stop.
                emotes.stop(notifyServer = false)
                minecraft.player = null
                minecraft.loadLevel(null, "test")
            }
        }
    }

    @Test
    fun `another player's emote stops here when the backend says they stopped`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            services.backend.publishCosmetic(44, "emote", "Bow", "emote", emoteBundle())
            // The catalogue is loaded, but 44 is never granted, so Steve doesn't own it.
            assertTrue(runBlocking { CosmeticCatalog.loadCatalog(true) })

            val minecraft = Minecraft.getInstance()
            val level = ClientLevel()
            minecraft.loadLevel(level, "test")
            // Added to the level so the level's ticks reach Alex.
            val alex = RemotePlayer(level, GameProfile(UUID.randomUUID(), "Alex")).also(level::addEntity)
            val emotes = alex.`polyplus$emoteController`()
            // Sends from the backend to Steve's socket a message about Alex; emote_id is left out
            // when null, as it is for the stop.
            fun tell(type: String, emoteId: Int? = null) = runBlocking {
                services.backend.realtime.send(steve, buildJsonObject {
                    put("type", type); put("player", alex.getUUID().toString()); emoteId?.let { put("emote_id", it) }
                })
            }
            try {
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(steve) }
                tell("player_emote_started", 44)
                assertTrue(tickUntil { emotes.networkedEmoteId == 44 }, "Alex's emote plays")
                tell("player_emote_stopped")
                // Two waits: the stop first starts a blend-out, and only later does the controller
                // become inactive.
                assertTrue(tickUntil { emotes.isBlendingOut }, "Alex's emote blends out")
                assertTrue(tickUntil { !emotes.isActive }, "and ends as the level ticks Alex")
            } finally {
                emotes.stop(notifyServer = false)
                minecraft.loadLevel(null, "test")
            }
        }
    }

    @Test
    fun `another player's emote plays here with no catalogue loaded, from the definition the backend's start carries`() = runBlocking<Unit> {
        SignedInBackend("Steve", "Alex").use { services ->
            val (steve, alex) = services.accounts.map { it.getProfileId()!! }
            services.backend.publishCosmetic(45, "emote", "Dance", "emote", emoteBundle())
            services.backend.grantCosmetic(alex, 45)
            // Signs in as Alex only to take his token, then goes back to Steve so the client's own
            // connection is Steve's.
            services.signInAs(services.accounts[1])
            val alexToken = PolyAuthorization.current()
            services.signInAs(services.accounts[0])

            val minecraft = Minecraft.getInstance()
            val level = ClientLevel()
            minecraft.loadLevel(level, "test")
            val emotes = RemotePlayer(level, GameProfile(alex, "Alex")).also(level::addEntity).`polyplus$emoteController`()
            // Alex, on a client of their own.
            val alexSocket = PolyPlusClient.HTTP.config { install(WebSockets) }
                .webSocketSession(services.backend.realtime.url) { header("Authorization", "Bearer $alexToken") }
            try {
                PolyConnection.reconnect()
                // Waits for the cosmetics refresh to finish, so a refresh still running can't
                // refill what reset is about to clear.
                waitFor { services.backend.realtime.isOnline(steve) && !PolyPlusClient.cosmeticsRefreshInProgress.get() }
                // Steve owns nothing and his catalogue isn't loaded (as in the session he consents in).
                CosmeticCatalog.reset()
                // Alex asks to play 45, and Steve's controller for Alex is expected to pick it up
                // from the backend's start.
                alexSocket.send(Frame.Text("""{"type":"play_emote","emote_id":45}"""))
                assertTrue(tickUntil { emotes.networkedEmoteId == 45 }, "Alex's emote plays")
            } finally {
                alexSocket.close()
                emotes.stop(notifyServer = false)
                minecraft.loadLevel(null, "test")
            }
        }
    }

    @Test
    fun `a play-once emote ends by itself once its length has passed and a looping one plays on`() {
        // Two animations, each 2 long (2 s in the assertions below), one with loop false and one
        // with loop true.
        val emotes = EmoteBundles.fromAnimations(
            """{"animations":{"animation.t.once":{"animation_length":2,"loop":false},"animation.t.loop":{"animation_length":2,"loop":true}}}"""
        ) { Identifier.fromNamespaceAndPath("polyplus", it.substringAfterLast('.')) }
        // Uses the running client if there is one, otherwise starts one with KnotClient.
        val minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
        val level = ClientLevel()
        minecraft.loadLevel(level, "test")
        val player = LocalPlayer(level, GameProfile(UUID.randomUUID(), "Steve")).apply { snapTo(0.5, 64.0, 0.5, 0f, 0f); setOnGround(true) }
        var now = 0L
        // Each controller reads the time from now, so the test moves time by assignment instead of
        // sleeping.
        val (once, looping) = listOf("once", "loop").map { EmoteController().apply { clock = { now }; play(emotes.getValue("animation.t.$it")) } }
        try {
            // At 1900 ms both are still inside their 2000 ms length.
            now = 1900; once.tick(player); looping.tick(player)
            assertFalse(once.isBlendingOut, "the play-once emote plays within its 2 s")
            // At 2100 ms the play-once emote is past its 2000 ms length, while the looping one
            // wraps around.
            now = 2100; once.tick(player); looping.tick(player)
            assertTrue(once.isBlendingOut, "then ends by itself")
            assertFalse(looping.isBlendingOut, "the looping one plays on")
        } finally {
            minecraft.loadLevel(null, "test")
        }
    }

    /**
     * The smallest emote bundle: a zip with one manifest that declares the kind emote. Closing the
     * ZipOutputStream finishes the archive before the bytes are taken.
     */
    private fun emoteBundle() = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write("""{"kind":"emote"}""".toByteArray())
        }
    }.toByteArray()
}
