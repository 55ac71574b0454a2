package org.melmevik.polyplus.client.serverapi

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.network.FriendlyByteBuf
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.PolyPlusConstants
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Client side of the OneClient server API negotiation.
 *
 * The client announces itself with a hello frame once the server offers the channel, and records
 * what the server answers with [ServerApiProtocol.Welcome] and [ServerApiProtocol.LobbyScenes].
 */
object OneClientServerApi {
    private val LOGGER = LogManager.getLogger("PolyPlus/ServerApi")
    private val helloSent = AtomicBoolean(false)

    /** Version the connected server reported, or null against anything that has not negotiated. */
    @Volatile
    var serverApiVersion: String? = null
        private set

    /** Scene capture policy the server asked for, or [ServerApiProtocol.ScenePolicy.UNSET]. */
    @Volatile
    var scenePolicy: ServerApiProtocol.ScenePolicy = ServerApiProtocol.ScenePolicy.UNSET
        private set

    /**
     * This becomes true only after a Welcome arrives and goes back to false on disconnect.
     */
    val isConnected: Boolean get() = serverApiVersion != null

    fun initialize() {
        // The same type and codec are registered in both directions because hellos go out and
        // Welcome or LobbyScenes frames come back on the one channel.
        PayloadTypeRegistry.serverboundPlay().register(ServerApiPayload.TYPE, ServerApiPayload.CODEC)
        PayloadTypeRegistry.clientboundPlay().register(ServerApiPayload.TYPE, ServerApiPayload.CODEC)

        // Say hello as soon as the server registers the negotiation channel.
        ServerboundPlayChannelEvents.REGISTER.register { _, _, _, channels ->
            if (ServerApiPayload.TYPE.id() in channels) sendHello()
        }

        ClientPlayNetworking.registerGlobalReceiver(ServerApiPayload.TYPE) { payload, _ ->
            handle(payload.data)
        }

        // Covers a channel that is already sendable on join; helloSent keeps the hello from going out twice.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            if (ClientPlayNetworking.canSend(ServerApiPayload.TYPE)) {
                sendHello()
            }
        }

        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> reset() }
    }

    /** Forgets negotiation state, called when the connection it described goes away. */
    @JvmStatic
    fun reset() {
        // Clearing the flag lets the next server get its own hello.
        helloSent.set(false)
        serverApiVersion = null
        scenePolicy = ServerApiProtocol.ScenePolicy.UNSET
    }

    /**
     * Route one legacy custom payload (1.8.9's play listener, MixinClientPacketListener).
     *
     * A `REGISTER` payload listing the API channel is answered with a hello; payloads on the API
     * channel are decoded and applied.
     */
    @JvmStatic
    fun onLegacyPayload(channel: String, data: FriendlyByteBuf) {
        when (channel) {
            "REGISTER" -> {
                // A REGISTER payload lists channel names separated by NUL bytes.
                val registered = data.toByteArray().toString(Charsets.UTF_8).split('\u0000')
                if ("oneclient:api" in registered) {
                    sendHello()
                }
            }

            // The bytes from the current reader index, which is left where it was.
            "oneclient:api" -> handle(data.toByteArray())
        }
    }

    private fun sendHello() {
        // Both the REGISTER and JOIN handlers can call this on one connection, so the flag lets
        // only the first call send; reset() clears it for the next connection.
        if (!helloSent.compareAndSet(false, true)) return
        // A missing minecraft mod container is sent as "unknown" rather than failing the hello.
        val minecraftVersion = FabricLoader.getInstance()
            .getModContainer("minecraft")
            .map { it.metadata.version.friendlyString }
            .orElse("unknown")
        ClientPlayNetworking.send(
            ServerApiPayload(
                ServerApiProtocol.encodeHello(PolyPlusConstants.VERSION, minecraftVersion),
            ),
        )
    }

    private fun handle(data: ByteArray) {
        // Malformed packets are logged and dropped.
        val packet = runCatching { ServerApiProtocol.decode(data) }.onFailure {
            // Only the message is logged, so one bad frame cannot break the connection.
            LOGGER.warn("Ignoring malformed OneClient server API packet: {}", it.message)
        }.getOrNull() ?: return

        when (packet) {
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
        }
    }
}
