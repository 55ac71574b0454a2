/*
 * Drives connection attempts to an address that cannot resolve and checks which cards the screen
 * router puts up. The first test starts a vanilla connect from a multiplayer screen and, through
 * openThroughGui, sees ConnectingScreen, then DisconnectedShellScreen after one tick, then the
 * parent again after leave. The second signs in two backend accounts and has Bea's EOS client
 * accept Alex's peer-to-peer join and answer with a world name. It then checks that the failed
 * card's Rejoin world sends a second request, while a plain server's failure card has no such
 * button. Both tests restore the menu choice, current server and screen.
 */
package org.melmevik.polyplus.client.gui.screens.connection

import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.network.eos.EosP2PSocketId
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.party.OtherEosClient
import org.melmevik.polyplus.client.party.startEos
import org.melmevik.polyplus.waitFor

/**
 * Joining a server shows the connecting card; when the connection fails, the disconnected card
 * takes over, and leaving it goes back to the screen the join started from.
 */
class ConnectionScreensTest {
    @Test
    fun `a failed join goes from the connecting card to the disconnected card, which leads back`() {
        val minecraft = client()
        val choice = PolyPlusMainMenuConfig.mainMenu
        val parent = JoinMultiplayerScreen(null)
        try {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
            minecraft.gui.setScreen(parent)
            // A host under the reserved .invalid domain never resolves, so the connect fails
            // without any network.
            val data = ServerData("Nowhere", "nowhere.invalid", ServerData.Type.OTHER)
            ConnectScreen.startConnecting(parent, minecraft, ServerAddress.parseString(data.ip), data, false, null)
            // openThroughGui passes the screen the connect put up through setScreen again, letting
            // the router swap in its own card, and returns what is showing.
            val connecting = openThroughGui(minecraft.screen)
            assertTrue(connecting is ConnectingScreen, "opened: $connecting")

            // The game's connect screen, ticked under the card, fails for want of a network.
            minecraft.tick()
            val disconnected = openThroughGui(minecraft.screen)
            assertTrue(disconnected is DisconnectedShellScreen, "opened: $disconnected")

            (disconnected as DisconnectedShellScreen).leave()
            // leave may change screens on a later tick, so the check ticks until the parent shows,
            // compared by identity.
            assertTrue(tickUntil { minecraft.screen === parent }, "showing: ${minecraft.screen}")
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            // Cleared so later tests start without a current server.
            minecraft.currentServer = null
            minecraft.gui.setScreen(null)
        }
    }

    @Test
    fun `only the card of a failed hosted-world join offers Rejoin world, which asks the world's host again`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val minecraft = client()
            val choice = PolyPlusMainMenuConfig.mainMenu
            val parent = JoinMultiplayerScreen(null)
            services.signInAs(bea)
            // Bea's token is fetched while she is signed in; then Alex signs in, so this client
            // acts as Alex while Bea's EOS client is built from her token.
            val beaToken = runBlocking { PolyAuthorization.current() }
            services.signInAs(alex)
            var host: OtherEosClient? = null
            try {
                PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
                minecraft.gui.setScreen(parent)
                startEos(services)
                val beaEos = OtherEosClient(beaToken).also { host = it }
                val world = EosP2PSocketId("polyplus-world")
                // Bea's side accepts every connection request on the world socket.
                beaEos.bridge.addConnectionRequestHandler(world) { beaEos.bridge.acceptConnection(world, it) }
                // Counts packets Bea received on the world socket whose first byte is 1; the test
                // expects one after the join and two after the rejoin.
                fun asks() = beaEos.received.count { it.socket == world && it.data.get(0) == 1.toByte() }

                // Alex joins Bea's hosted world: she answers with its name, and the game's connect to it fails here.
                assertTrue(P2PSessionManager.join(beaEos.user.raw))
                // Both clients are ticked in turn, so packets flow both ways, until Bea has seen
                // one request.
                waitFor { beaEos.tick(); minecraft.tick(); asks() == 1 }
                // The reply is a byte 2 followed by the world name's bytes, sent reliably and in
                // order to Alex's local user on the same socket.
                val answer = ByteBuffer.wrap(byteArrayOf(2) + "Bea's World".toByteArray())
                beaEos.bridge.sendPacket(world, P2PSessionManager.activeBridge!!.localUser!!, answer, EosSdkBridge.PacketReliability.ReliableOrdered)
                // The game's connect to the named world fails, so ticking goes on until the
                // disconnected card shows.
                waitFor { beaEos.tick(); minecraft.tick(); minecraft.screen is DisconnectedShellScreen }
                val left = minecraft.screen as DisconnectedShellScreen
                drawn({ left.HostContent() }) { click("Rejoin world") }
                // Rejoin world must reach Bea again, raising her count from one to two.
                waitFor { beaEos.tick(); minecraft.tick(); asks() == 2 }

                // A direct connect to another server fails: its card offers no Rejoin.
                val data = ServerData("Nowhere", "nowhere.invalid", ServerData.Type.OTHER)
                // The connect starts from the current card; the wait below requires a disconnected
                // card that is a different instance from left.
                ConnectScreen.startConnecting(minecraft.screen, minecraft, ServerAddress.parseString(data.ip), data, false, null)
                assertTrue(tickUntil { minecraft.screen.let { it is DisconnectedShellScreen && it !== left } }, "showing: ${minecraft.screen}")
                val other = minecraft.screen as DisconnectedShellScreen
                // shows searches the drawn semantics text, so this asserts that no node reads
                // Rejoin world.
                drawn({ other.HostContent() }) { assertFalse(shows("Rejoin world")) }
            } finally {
                // Shutdown comes first; host stays null if setup failed before Bea's client was
                // made, and the relay property is cleared as well.
                P2PSessionManager.shutdown()
                host?.close()
                System.clearProperty("polyplus.eos.relay")
                PolyPlusMainMenuConfig.mainMenu = choice
                minecraft.currentServer = null
                minecraft.gui.setScreen(null)
            }
        }
    }
}
