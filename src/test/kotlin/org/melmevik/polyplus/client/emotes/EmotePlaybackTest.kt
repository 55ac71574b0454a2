package org.melmevik.polyplus.client.emotes

import com.mojang.authlib.GameProfile
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** E2: an emote picked on the wheel goes to the backend, plays on the player when the backend's start comes back, and the stop key ends it there. */
class EmotePlaybackTest {
    @Test
    fun `a picked emote plays on the player from the backend's start and the stop key reports its end`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            val bundle = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { zip ->
                    zip.putNextEntry(ZipEntry("manifest.json"))
                    zip.write("""{"kind":"emote"}""".toByteArray())
                }
            }.toByteArray()
            services.backend.publishCosmetic(43, "emote", "Wave", "emote", bundle)
            services.backend.grantCosmetic(steve, 43)
            PolyPlusClient.refreshCosmetics()
            assertTrue(tickUntil { CosmeticCatalog.getEmoteDefinition(43) != null && 43 in CosmeticCatalog.ownedEmoteIds() })

            val minecraft = Minecraft.getInstance()
            val level = ClientLevel()
            minecraft.loadLevel(level, "test")
            val player = LocalPlayer(level, GameProfile(steve, "Steve")).apply { snapTo(0.5, 64.0, 0.5, 0f, 0f); setOnGround(true) }
            minecraft.player = player
            val emotes = player.`polyplus$emoteController`()
            try {
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(steve) }
                EmoteWheelOverlay.pick(43, later = false)
                assertTrue(tickUntil { emotes.networkedEmoteId == 43 }, "the backend's start plays on the player")

                DuoEmotes.onStopKey(true)
                assertTrue(tickUntil { player.tick(); !emotes.isActive }, "the emote blends out")
                waitFor {
                    services.backend.realtime.received.any { (from, packet) ->
                        from == steve && packet["type"]?.jsonPrimitive?.content == "stop_emote" && packet["emote_id"]?.jsonPrimitive?.content == "43"
                    }
                }
            } finally {
                emotes.stop(notifyServer = false)
                minecraft.player = null
                minecraft.loadLevel(null, "test")
            }
        }
    }
}
