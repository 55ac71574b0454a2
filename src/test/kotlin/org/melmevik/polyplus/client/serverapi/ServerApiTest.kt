/*
 * Drives a ClientPacketListener by hand through join, channel registration, custom payloads and
 * disconnect, and reads OneClientServerApi's shared state after each step. It checks that the
 * oneclient:api channel gets exactly one hello however often it is announced. It also checks that
 * welcome and scene policy frames set the state while a malformed frame between them changes
 * nothing, and that disconnect resets the state for the next listener. A second test feeds
 * ServerApiProtocol out-of-range enum values, an overlong string and an unknown message id.
 */
package org.melmevik.polyplus.client.serverapi

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient

class ServerApiTest {
    /**
     * The only channel whose sent payloads the assertions count.
     */
    private val channel = Identifier("oneclient", "api")

    private fun minecraft(): Minecraft =
        if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()

    @Test
    fun `a server offering the channel gets one hello and its welcome and scene policy are kept until disconnect`() {
        val connection = ClientPacketListener(minecraft())
        connection.onJoin()
        connection.onRegisterChannels(listOf(Identifier("other", "channel"), channel))
        // Announcing the channel a second time must not send a second hello.
        connection.onRegisterChannels(listOf(channel))
        val hellos = connection.sent.filter { it.first == channel }
        assertEquals(1, hellos.size)
        // Hello id 0, protocol 1, then the client's and Minecraft's versions as strings.
        val hello = hellos.single().second
        assertEquals(listOf<Byte>(0, 1), hello.take(2))
        // This holds only if the Minecraft version is the last field of the hello.
        assertTrue(String(hello, Charsets.UTF_8).endsWith(KnotClient.MINECRAFT_VERSION))

        // Welcome: id 0, protocol 1, "2.1"; a bad frame in between is dropped.
        connection.onCustomPayload(channel, byteArrayOf(0, 1, 3) + "2.1".toByteArray())
        connection.onCustomPayload(channel, byteArrayOf(1, 0x80.toByte()))
        // The frame with id 1 and value 2 is what leaves the policy at DENY below.
        connection.onCustomPayload(channel, byteArrayOf(1, 2))
        assertTrue(OneClientServerApi.isConnected)
        assertEquals("2.1", OneClientServerApi.serverApiVersion)
        assertEquals(ServerApiProtocol.ScenePolicy.DENY, OneClientServerApi.scenePolicy)

        connection.onDisconnect()
        assertFalse(OneClientServerApi.isConnected)
        assertEquals(ServerApiProtocol.ScenePolicy.UNSET, OneClientServerApi.scenePolicy)
        assertNull(minecraft().getConnection())
        // The next server gets its own hello, sent on join when the channel is already open.
        val next = ClientPacketListener(minecraft())
        // The channel is in place before onJoin, so the hello comes from the join path, not from
        // registration.
        next.serverChannels += channel
        next.onJoin()
        assertEquals(1, next.sent.count { it.first == channel })
    }

    @Test
    fun `out-of-range wire values and overlong strings are refused`() {
        assertEquals(ServerApiProtocol.ScenePolicy.UNSET, ServerApiProtocol.ScenePolicy.fromWire(3))
        assertEquals(ServerApiProtocol.ScenePolicy.UNSET, ServerApiProtocol.ScenePolicy.fromWire(-1))
        // A string length of 257 (0x81 0x02) is over the 256-byte limit.
        val long = byteArrayOf(0, 1, 0x81.toByte(), 2) + ByteArray(257) { 'a'.code.toByte() }
        assertTrue(runCatching { ServerApiProtocol.decode(long) }.isFailure)
        // An unknown message id decodes to null rather than failing.
        assertNull(ServerApiProtocol.decode(byteArrayOf(7)))
    }
}
