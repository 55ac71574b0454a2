/*
 * Tests the session-repair handlers of MixinClientHandshakePacketListenerImpl and
 * MixinDisconnectedScreen by calling them reflectively, with session-server calls sent to a local
 * SessionServer through the polyplus.sessionserver.url property. The first test lets a refused
 * session try a refresh, checks the disconnected screen's Refresh session button and its failure
 * message, then joins once the server knows the account. The second points the URL at a dead port
 * to count retries per server type. The game user, game directory and property are global, so each
 * test restores them in finally.
 */
package org.melmevik.polyplus.mixin.client

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.nio.file.Files
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.layouts.LinearLayout
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.Connection
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.PacketFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.launcher.LauncherAccountStore
import org.melmevik.polyplus.client.launcher.LauncherAccountStore.StoredAccount
import org.melmevik.polyplus.client.launcher.SessionRefresh
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import standin.SessionServer

class SessionRepairTest {
    /**
     * Writes a field declared on the given class rather than on the runtime class, which is how
     * the mixin's own fields are reached on an instance of a subclass.
     */
    private fun Any.set(type: Class<*>, field: String, value: Any?) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(this, value)

    /**
     * Finds the method by name alone; single() throws if the class declares none or several
     * methods of that name.
     */
    private fun Any.handler(type: Class<*>, name: String, vararg args: Any?): Any? =
        type.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

    /** The disconnected screen as the game merges the mixin into it: a concrete subclass, no constructor run. */
    private fun mergedScreen(): MixinDisconnectedScreen {
        // The class gets no methods at all, not even a constructor, so no frames or stack sizes
        // have to be computed.
        val writer = ClassWriter(0)
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "MergedDisconnectedScreen", null, Type.getInternalName(MixinDisconnectedScreen::class.java), null)
        val bytes = writer.toByteArray()
        val merged = object : ClassLoader(MixinDisconnectedScreen::class.java.classLoader) {
            fun define(): Class<*> = defineClass(null, bytes, 0, bytes.size)
        }.define()
        // Unsafe.allocateInstance creates the object without running a constructor, which the
        // generated class lacks; every field stays at its default until set.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        return unsafe.allocateInstance(merged) as MixinDisconnectedScreen
    }

    @Test
    fun `a refused session is refreshed through the launcher account before the join gives up, and the disconnected screen then offers a refresh`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val user = minecraft.user
        val gameDir = FabricLoader.getInstance().gameDir
        val id = UUID.randomUUID()
        SessionServer().use { sessions ->
            try {
                // The game directory is swapped for a fresh temporary one before the account store
                // is saved, and it is restored in finally.
                FabricLoader.getInstance().setGameDir(Files.createTempDirectory("session-repair"))
                System.setProperty("polyplus.sessionserver.url", sessions.url)
                // One stored account with the user's id, name and token, so the refresh has a
                // launcher account to go through.
                LauncherAccountStore.save(LauncherAccountStore.Accounts(listOf(StoredAccount(id.toString(), "Alex", true, "expired")), id.toString()))
                minecraft.user = User("Alex", id, "expired")

                // listener does the real authentication; handshake is a bare mixin instance whose
                // serverData and connection are filled in by hand.
                val listener = ClientHandshakePacketListenerImpl(Connection(PacketFlow.CLIENTBOUND), minecraft, ServerData("Hub", "hub.example", ServerData.Type.OTHER))
                val handshake = MixinClientHandshakePacketListenerImpl()
                handshake.set(MixinClientHandshakePacketListenerImpl::class.java, "serverData", ServerData("Hub", "hub.example", ServerData.Type.OTHER))
                handshake.set(MixinClientHandshakePacketListenerImpl::class.java, "connection", Connection(PacketFlow.CLIENTBOUND))
                var attempts = 0
                // Counts every call to the wrapped authentication; args[0] is the server id the
                // handler was given.
                val authenticate = Operation<Component> { args -> attempts++; listener.authenticateServer(args[0] as String) }

                // The refresh goes to Microsoft, which this build can't reach: the join ends on the refusal.
                val refused = handshake.handler(MixinClientHandshakePacketListenerImpl::class.java, "polyplus\$refreshExpiredSession", "server-1", authenticate) as Component
                assertTrue(SessionRefresh.isInvalidSession(refused))
                // One attempt only: the refresh fails, so the refusal is returned without
                // authenticating again.
                assertEquals(1, attempts)

                val screen = mergedScreen()
                val layout = LinearLayout.vertical()
                // An empty vertical layout in the mixin's field_44552 collects the buttons that
                // the init handlers add.
                screen.set(MixinDisconnectedScreen::class.java, "field_44552", layout)
                screen.handler(MixinDisconnectedScreen::class.java, "polyplus\$addRefreshSessionButton", CallbackInfo("init", false))
                screen.handler(MixinDisconnectedScreen::class.java, "polyplus\$addRejoinButton", CallbackInfo("init", false))
                val buttons = ArrayList<Button>().also { found -> layout.visitWidgets { found += it as Button } }
                // Of the two handlers, only the refresh handler adds a button here.
                assertEquals(listOf("Refresh session"), buttons.map { it.getMessage().string })

                buttons.single().onPress()
                val deadline = System.currentTimeMillis() + 10_000
                // The refresh finishes off the test thread, and the button is inactive while it
                // runs, so this polls every 20 ms for up to 10 seconds.
                while (!buttons.single().active && System.currentTimeMillis() < deadline) Thread.sleep(20)
                assertEquals("Couldn't refresh: Microsoft sign-in isn't available in this build", buttons.single().getMessage().string)
                // On failure the label carries the reason and the button is active again, so the
                // refresh can be retried.
                assertTrue(buttons.single().active)

                // With a session the server accepts, the join goes through at once.
                sessions.addAccount("Alex", id, "expired")
                // null is a join that went through; the count rising to 2 shows it took a single
                // authentication.
                assertNull(handshake.handler(MixinClientHandshakePacketListenerImpl::class.java, "polyplus\$refreshExpiredSession", "server-2", authenticate))
                assertEquals(2, attempts)
            } finally {
                System.clearProperty("polyplus.sessionserver.url")
                minecraft.user = user
                FabricLoader.getInstance().setGameDir(gameDir)
            }
        }
    }

    @Test
    fun `session servers that don't answer are waited for twice on a server, not on a LAN world`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // Nothing listens on port 1 of localhost, so every session-server call fails to connect.
        System.setProperty("polyplus.sessionserver.url", "http://localhost:1")
        try {
            // A dedicated server gets the first try plus two waits, 3 in all; a LAN world gets 1.
            for ((type, tries) in listOf(ServerData.Type.OTHER to 3, ServerData.Type.LAN to 1)) {
                val server = ServerData("World", "localhost", type)
                val listener = ClientHandshakePacketListenerImpl(Connection(PacketFlow.CLIENTBOUND), minecraft, server)
                val handshake = MixinClientHandshakePacketListenerImpl()
                handshake.set(MixinClientHandshakePacketListenerImpl::class.java, "serverData", server)
                handshake.set(MixinClientHandshakePacketListenerImpl::class.java, "connection", Connection(PacketFlow.CLIENTBOUND))
                var attempts = 0
                val authenticate = Operation<Component> { args -> attempts++; listener.authenticateServer(args[0] as String) }
                val error = handshake.handler(MixinClientHandshakePacketListenerImpl::class.java, "polyplus\$refreshExpiredSession", "server-3", authenticate) as Component
                assertTrue(SessionRefresh.isServersUnavailable(error))
                assertEquals(tries, attempts)
            }
            // A join that gave up on the servers offers no session refresh.
            assertNull(SessionRefresh.createPrompt())
        } finally {
            System.clearProperty("polyplus.sessionserver.url")
        }
    }
}
