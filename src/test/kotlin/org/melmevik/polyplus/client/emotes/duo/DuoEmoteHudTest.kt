/*
 * Sends a duo emote request through the backend's realtime channel to the signed-in profile, waits
 * for the client to hold it as a pending prompt, then renders the ping HUD hook into a recording
 * graphics object and checks the recorded texts. A level and a player are loaded first so the HUD
 * has a world to draw over. Both are cleared in the finally block, whatever the outcome. The
 * request expires two seconds after it is sent, so the same HUD check is polled until the card's
 * text is gone.
 */
package org.melmevik.polyplus.client.emotes.duo

import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.mixin.client.ping.MixinPingHud
import org.melmevik.polyplus.mixin.handler
import org.melmevik.polyplus.waitFor
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** A duo emote request pushed over the websocket shows on the HUD (MixinPingHud draws DuoEmoteHud) with how to answer it. */
class DuoEmoteHudTest {
    @Test
    fun `an incoming duo emote request shows its card on the HUD until it expires`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            val minecraft = Minecraft.getInstance()
            minecraft.loadLevel(ClientLevel(), "test")
            minecraft.player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
            try {
                PolyConnection.reconnect()
                // Sending waits until the backend counts the profile as online after the
                // reconnect, so the message has a connection to go to.
                waitFor { services.backend.realtime.isOnline(steve) }
                runBlocking {
                    services.backend.realtime.send(steve, buildJsonObject {
                        put("type", "shared_emote_requested"); put("request_id", "r1"); put("from", UUID.randomUUID().toString())
                        // expires_at is an epoch-millisecond time two seconds ahead, which bounds
                        // how long the last waitFor has to poll before the card goes.
                        put("emote_id", 41); put("expires_at", System.currentTimeMillis() + 2_000)
                    })
                }
                // The prompt arrives asynchronously, so the HUD is read only once the state holds
                // it.
                waitFor { DuoEmoteState.incomingPrompts().isNotEmpty() }
                // Each call builds a fresh extractor at the scaled GUI size, runs the HUD hook
                // into it and returns only the strings it recorded, so every call reflects the
                // current state.
                fun hud() = GuiGraphicsExtractor(minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight).also {
                    MixinPingHud().handler("polyplus\$drawPings", it, DeltaTracker.ONE, CallbackInfo("handler", true))
                }.texts.map { it.text }
                val card = hud()
                assertTrue(card.any { it.endsWith("asked you to do a duo emote") }, "texts: $card")
                // No key is bound to the accept action here, so the card shows a hint to set one
                // instead of a key name.
                assertTrue(card.any { it.startsWith("Set a key for Accept Duo Emote") }, "texts: $card")
                waitFor { hud().none { it.contains("duo emote") } }
            } finally {
                // Clearing the player and the level stops later tests from drawing over this
                // world.
                minecraft.player = null
                minecraft.loadLevel(null, "test")
            }
        }
    }
}
