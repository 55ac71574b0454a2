package org.melmevik.polyplus.client.serverapi

import io.netty.buffer.Unpooled
import java.util.concurrent.atomic.AtomicBoolean
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03562565
import net.minecraft.unmapped.C_04635774
import net.minecraft.unmapped.C_19596493
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.PolyPlusConstants

/**
 * Client side of the OneClient server API, spoken over the `oneclient:api` plugin channel.
 */
object OneClientServerApi {
    private val LOGGER = LogManager.getLogger("PolyPlus/ServerApi")

    /**
     * Set once a hello has gone out on this connection; only reset clears it, so later REGISTER
     * payloads don't send another.
     */
    private val helloSent = AtomicBoolean(false)

    /** Server API version negotiated by the current connection, or `null` after a reset. */
    @Volatile
    var serverApiVersion: String? = null
        private set

    /** Lobby scene capture policy requested in the current connection. */
    @Volatile
    var scenePolicy: ServerApiProtocol.ScenePolicy = ServerApiProtocol.ScenePolicy.UNSET
        private set

    /** Whether a server on the current connection negotiated the OneClient server API. */
    val isConnected: Boolean get() = serverApiVersion != null

    fun initialize() = Unit

    /**
     * Route one legacy custom payload.
     *
     * A `REGISTER` payload listing the API channel is answered with a hello; payloads on the API
     * channel are decoded and applied.
     */
    @JvmStatic
    fun onLegacyPayload(channel: String, data: C_04635774) {
        when (channel) {
            "REGISTER" -> {
                // A REGISTER payload lists channel names separated by NUL bytes.
                val registered = data.toString(Charsets.UTF_8).split('\u0000')
                if ("oneclient:api" in registered) {
                    sendHello()
                }
            }

            "oneclient:api" -> {
                val bytes = ByteArray(data.readableBytes())
                // Copies from the current reader index without advancing it, so the buffer's read
                // position is left unchanged.
                data.getBytes(data.readerIndex(), bytes)
                handle(bytes)
            }
        }
    }

    /**
     * Clear negotiated server state, so the next compatible server receives a fresh server API hello.
     */
    @JvmStatic
    fun reset() {
        helloSent.set(false)
        serverApiVersion = null
        scenePolicy = ServerApiProtocol.ScenePolicy.UNSET
    }

    private fun sendHello() {
        // Only the caller that flips the flag sends. If there is no connection below, the flag
        // stays set and no hello goes out until reset.
        if (!helloSent.compareAndSet(false, true)) return
        val minecraft = FabricLoader.getInstance()
            .getModContainer("minecraft")
            .map { it.metadata.version.friendlyString }
            .orElse("unknown")
        val hello = ServerApiProtocol.encodeHello(PolyPlusConstants.VERSION, minecraft)
        val connection = Minecraft.m_20213497().m_55181026() ?: return

        // Our own channel is registered before the hello is sent on it.
        connection.m_43500316(
            C_19596493("REGISTER", C_04635774(Unpooled.wrappedBuffer("oneclient:api".toByteArray(Charsets.UTF_8)))) as C_03562565
        )
        connection.m_43500316(
            C_19596493("oneclient:api", C_04635774(Unpooled.wrappedBuffer(hello))) as C_03562565
        )
    }

    private fun handle(data: ByteArray) {
        // A packet that fails to decode is logged and dropped, and the negotiated state stays as
        // it was.
        when (val packet = runCatching { ServerApiProtocol.decode(data) }
            .getOrElse {
                LOGGER.warn("Ignoring malformed OneClient server API packet: {}", it.message)
                null
            }) {
            is ServerApiProtocol.Welcome -> {
                serverApiVersion = packet.serverApiVersion
                LOGGER.info(
                    "Server supports the OneClient server API {} (protocol {})",
                    packet.serverApiVersion,
                    packet.protocolVersion,
                )
            }

            is ServerApiProtocol.LobbyScenes -> {
                scenePolicy = packet.policy
                LOGGER.info("Server set lobby scene capture to {}", packet.policy)
            }

            null -> Unit
        }
    }
}
