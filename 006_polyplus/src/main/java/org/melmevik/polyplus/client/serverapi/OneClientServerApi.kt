package org.melmevik.polyplus.client.serverapi

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.PolyPlusConstants

/**
 * Client side of the OneClient server API.
 *
 * When the server advertises the API channel, the client sends a hello and learns the server's
 * API version and its lobby scene capture policy.
 */
object OneClientServerApi {

    private val LOGGER = LogManager.getLogger("Gala Client/ServerApi")
    private val helloSent = AtomicBoolean(false)

    /** The server's API version, or null when it doesn't speak the API or we're not connected. */
    @Volatile
    var serverApiVersion: String? = null
        private set

    /** Scene capture policy declared by the server. Defaults to [ServerApiProtocol.ScenePolicy.UNSET]. */
    @Volatile
    var scenePolicy: ServerApiProtocol.ScenePolicy = ServerApiProtocol.ScenePolicy.UNSET
        private set

    /** Whether the server answered the hello with its API version. */
    val isConnected: Boolean get() = serverApiVersion != null

    fun initialize() {
        // The same payload type carries the hello out and the replies back, so it is registered in
        // both directions.
        PayloadTypeRegistry.serverboundPlay().register(ServerApiPayload.TYPE, ServerApiPayload.CODEC)
        PayloadTypeRegistry.clientboundPlay().register(ServerApiPayload.TYPE, ServerApiPayload.CODEC)
        // The server may advertise the channel after the join event has run. This catches that
        // case, while the join handler covers a channel already advertised.
        ServerboundPlayChannelEvents.REGISTER.register { _, _, _, channels ->
            if (channels.contains(ServerApiPayload.TYPE.id())) sendHello()
        }
        ClientPlayNetworking.registerGlobalReceiver(ServerApiPayload.TYPE) { payload, _ ->
            handle(payload.data)
        }
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            // Send the hello only when the server advertised the channel.
            if (ClientPlayNetworking.canSend(ServerApiPayload.TYPE)) sendHello()
        }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> reset() }
    }

    @JvmStatic
    fun reset() {
        // Clearing the flag lets the next connection send its own hello.
        helloSent.set(false)
        serverApiVersion = null
        scenePolicy = ServerApiProtocol.ScenePolicy.UNSET
    }

    private fun sendHello() {
        // Both the channel-register event and the join event can call this on one connection. The
        // flag lets only the first call send, until reset on disconnect.
        if (!helloSent.compareAndSet(false, true)) return
        val minecraftVersion = FabricLoader.getInstance()
            .getModContainer("minecraft")
            .map { it.metadata.version.friendlyString }
            .orElse("unknown")
        val bytes = ServerApiProtocol.encodeHello(PolyPlusConstants.VERSION, minecraftVersion)
        ClientPlayNetworking.send(ServerApiPayload(bytes))
    }

    private fun handle(data: ByteArray) {
        // A packet that fails to decode is logged and dropped, leaving the current version and
        // policy unchanged.
        val message = runCatching { ServerApiProtocol.decode(data) }
            .onFailure { LOGGER.warn("Ignoring malformed OneClient server API packet: {}", it.message) }
            .getOrNull() ?: return
        when (message) {
            is ServerApiProtocol.Welcome -> {
                serverApiVersion = message.serverApiVersion
                LOGGER.info(
                    "Server supports the OneClient server API {} (protocol {})",
                    message.serverApiVersion,
                    message.protocolVersion
                )
            }
            is ServerApiProtocol.LobbyScenes -> {
                scenePolicy = message.policy
                LOGGER.info("Server set lobby scene capture to {}", message.policy)
            }
        }
    }
}
