/*
 * Runs hostForInvites end to end against a SignedInBackend with two accounts. The host launches an
 * integrated server and starts EOS. Hosting must then create a P2P session keyed by the host's
 * product user id, publish the server on a port in World options' range, and record an invite for
 * the friend on the backend. A second EOS client, signed in with the friend's token, sends a
 * one-byte request on the world socket and expects a type byte of 2 followed by the world's name.
 * The other test covers an EOS that cannot start.
 */
package org.melmevik.polyplus.client.gui

import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.screens.worldoptions.MultiplayerPlatform
import org.melmevik.polyplus.client.network.eos.EosP2PSocketId
import org.melmevik.polyplus.client.network.eos.EosProductUserId
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.party.OtherEosClient
import org.melmevik.polyplus.client.party.startEos
import org.melmevik.polyplus.waitFor

/** Hosting the running world for friends over peer-to-peer. */
class HostForInvitesTest {
    /**
     * A blank Screen to hand to hostForInvites; neither test needs a screen of its own.
     */
    private val screen = object : Screen(Component.literal("")) {}

    @Test
    fun `hosting the running world makes its session, invites the friends to it, and a friend who asks over peer-to-peer is answered with the world`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val minecraft = Minecraft.getInstance()
            // The friend signs in first only to take the token for their own EOS client below. The
            // host signs in last, because hosting runs as the current account.
            services.signInAs(bea)
            val beaToken = runBlocking { PolyAuthorization.current() }
            services.signInAs(alex)
            minecraft.launchIntegratedServer("hosted", "Alex's World", null)
            var friend: OtherEosClient? = null
            try {
                startEos(services)
                val flow = HostFlowState(lanChannel = true, onlineChannel = false, initialInvite = true)
                // The invitee is the friend's profile id as a string, the same key the backend's
                // invite list is searched by below.
                flow.invitees = setOf(bea.getProfileId().toString())
                flow.hosting = true
                var hosted = false
                // hostForInvites is given the flow, a function that sends invites for the new
                // session id, the screen, and a callback that marks success.
                runBlocking { hostForInvites(flow, { session -> SocialHosting.invite(session, flow.invitees) }, screen) { hosted = true } }
                assertTrue(hosted, "hosting failed: ${flow.hostError}")
                val session = P2PSessionManager.currentSessionId!!
                // The session id is the raw form of the bridge's local product user id, and the
                // friend addresses the host by that id below.
                assertEquals(P2PSessionManager.activeBridge!!.localUser!!.raw, session)
                // Published on the free port World options offers, as the address e4mc announces reads.
                assertTrue(minecraft.singleplayerServer!!.port in MultiplayerPlatform.PORT_MIN..MultiplayerPlatform.PORT_MAX)
                waitFor { services.backend.sessions.invites.any { (player, invite) -> player == bea.getProfileId().toString() && invite.sessionId == session } }

                // Bea, on her own client, asks the session's host to join and is told the world.
                val beaEos = OtherEosClient(beaToken).also { friend = it }
                val world = EosP2PSocketId("polyplus-world")
                // The join request is a single byte 1 on the "polyplus-world" socket, sent
                // reliable and ordered.
                beaEos.bridge.sendPacket(world, EosProductUserId(session), ByteBuffer.wrap(byteArrayOf(1)), EosSdkBridge.PacketReliability.ReliableOrdered)
                // Both the friend's client and the game are ticked inside the wait, so each side
                // processes its EOS traffic between checks.
                waitFor { beaEos.tick(); minecraft.tick(); beaEos.received.any { it.socket == world } }
                val answer = beaEos.received.first { it.socket == world }.data
                // After the type byte, the remaining bytes of the buffer are the world's name,
                // decoded as UTF-8.
                assertEquals(2.toByte(), answer.get())
                assertEquals("Alex's World", String(ByteArray(answer.remaining()).also(answer::get)))

                SocialHosting.stop()
                assertNull(P2PSessionManager.currentSessionId)
            } finally {
                // Cleanup shuts down P2P, closes the friend's client if one was made, clears the
                // relay system property and unloads the level, so later tests start with no
                // session or world.
                P2PSessionManager.shutdown()
                friend?.close()
                System.clearProperty("polyplus.eos.relay")
                minecraft.loadLevel(null, "test")
            }
        }
    }

    @Test
    fun `hosting for friends where Epic Online Services can't start stops the flow's hosting and shows why, inviting nobody`() {
        // The manager is started without startEos, so it has no EOS SDK. hostForInvites must then
        // clear hosting and set hostError to NO_SDK, and it must never call the invite function or
        // the success callback.
        P2PSessionManager.start()
        val flow = HostFlowState(lanChannel = true, onlineChannel = false, initialInvite = true)
        flow.invitees = setOf("friend")
        flow.hosting = true
        val sessions = mutableListOf<String>()
        var hosted = false
        runBlocking { hostForInvites(flow, { sessions += it }, screen) { hosted = true } }
        assertFalse(flow.hosting)
        assertEquals(P2PSessionManager.NO_SDK, flow.hostError)
        assertFalse(hosted)
        assertTrue(sessions.isEmpty())
    }
}
