package org.melmevik.polyplus.client.network.p2p

import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.waitFor

/** SP4: a game the launcher started with a world invite (`polyplus.launchInvite`) takes it up after its first frame. */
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
}
