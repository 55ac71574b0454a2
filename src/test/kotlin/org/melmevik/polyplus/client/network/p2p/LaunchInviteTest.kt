package org.melmevik.polyplus.client.network.p2p

import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.eos.EosP2PSocketId
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.party.OtherEosClient
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.waitFor

/** A game the launcher started with a world invite (`polyplus.launchInvite`) takes it up after its first frame. */
class LaunchInviteTest {
    @Test
    fun `the launch invite is taken up once a frame is drawn`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val invite = runBlocking {
                services.signInAs(bea)
                SessionsApi.invite("bea-launch-world", alex.getProfileId().toString()).getOrThrow().also { services.signInAs(alex) }
            }
            // Taken up, the invite's world is joined over P2P, which says why it can't be without EOS.
            val failed = "Couldn't join the world: Epic Online Services isn't available"
            val before = Notifications.shown.count { it.message == failed }
            System.setProperty("polyplus.launchInvite", invite.id.toString())
            try {
                registerLaunchInviteJoin()
                Minecraft.getInstance().tick()
                waitFor { Notifications.shown.count { it.message == failed } > before }
            } finally {
                System.clearProperty("polyplus.launchInvite")
            }
        }
    }

    @Test
    fun `a launch invite taken up while EOS is still signing in joins the host's world once signed in`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val minecraft = Minecraft.getInstance()
            System.setProperty("polyplus.eos.relay", services.backend.relay.address)
            services.signInAs(bea)
            val host = OtherEosClient(runBlocking { PolyAuthorization.current() })
            val world = EosP2PSocketId("polyplus-world")
            host.bridge.addConnectionRequestHandler(world) { host.bridge.acceptConnection(world, it) }
            try {
                val session = host.user.raw
                val invite = runBlocking { SessionsApi.invite(session, alex.getProfileId().toString()).getOrThrow() }
                services.signInAs(alex)
                P2PSessionManager.start()
                P2PSessionManager.reconnect()
                System.setProperty("polyplus.launchInvite", invite.id.toString())
                registerLaunchInviteJoin()
                // The first frame, while the sign-in waits for a tick to take its answer: the invite is read and kept.
                minecraft.tick()
                waitFor { SessionsRepository.incomingInvites.value.any { it.id == invite.id && it.sessionId == session } }
                // Signed in, the invite is taken up: the host is asked for its world.
                waitFor { host.tick(); minecraft.tick(); host.received.any { it.socket == world && it.data.get(0) == 1.toByte() } }
            } finally {
                P2PSessionManager.shutdown()
                host.close()
                System.clearProperty("polyplus.launchInvite")
                System.clearProperty("polyplus.eos.relay")
            }
        }
    }
}
