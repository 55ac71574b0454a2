/*
 * Checks the badge name-tag handler of MixinEntityRenderer against live presence. Once the
 * connection to a signed-in backend is up, player_presence messages for a random player are pushed
 * through the backend's realtime channel. The handler's output is then polled until it follows
 * them. Because tag() always passes the same name instance, object identity shows whether the
 * handler left the name untouched.
 */
package org.melmevik.polyplus.mixin.client

import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.waitFor
import org.melmevik.polyplus.client.PolyPlusBadge
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.mixin.handler

/** A player's name tag (EntityRenderer.getNameTag, wrapped by MixinEntityRenderer) wears the PolyPlus badge while the backend says that player uses PolyPlus. */
class PolyPlusBadgeTest {
    @Test
    fun `the badge goes in front of a PolyPlus user's name and comes off when the backend says otherwise`() {
        SignedInBackend().use { services ->
            PolyConnection.reconnect()
            waitFor { PolyConnection.isConnected() }
            val alex = AbstractClientPlayer(null, GameProfile(UUID.randomUUID(), "Alex"))
            val name = Component.literal("Alex")
            // The same name object goes in on each call, so === tells a passed-through name from a
            // rebuilt one.
            fun tag() = MixinEntityRenderer().handler("polyplus\$badgeNameTag", name, alex) as Component
            fun presence(badge: Boolean) = runBlocking {
                services.backend.realtime.send(services.steve.getProfileId()!!, buildJsonObject {
                    put("type", "player_presence"); put("player", alex.uuid.toString()); put("online", true); put("badge", badge)
                })
            }
            assertSame(name, tag())

            presence(true)
            waitFor { tag() !== name }
            // A badged tag holds the icon, the gap and then the original name as its siblings, in
            // that order.
            assertEquals(listOf(PolyPlusBadge.badgeIcon, PolyPlusBadge.badgeGap, name), tag().siblings)

            presence(false)
            // The player stays online; only the badge flag going false takes the badge off.
            waitFor { tag() === name }
        }
    }
}
