/*
 * Tracks whether the connected server speaks the OneClient server API and which lobby scene policy
 * it sets. Once the channel can be used, a single hello is sent; incoming payloads are decoded by
 * ServerApiProtocol and stored in serverApiVersion and scenePolicy. Disconnecting clears
 * everything, so the next server starts fresh.
 */
package org.melmevik.polyplus.client.serverapi

import java.util.concurrent.atomic.AtomicBoolean
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.PolyPlusConstants
import kotlin.jvm.JvmStatic

object OneClientServerApi {

    private val LOGGER: Logger = LogManager.getLogger("PolyPlus/ServerApi")
    /**
     * Set by the first sendHello after a reset, so the register and join hooks can both fire
     * without sending a second hello.
     */
    private val helloSent = AtomicBoolean(false)

    @Volatile
    var serverApiVersion: String? = null
        private set

    @Volatile
    var scenePolicy: ServerApiProtocol.ScenePolicy = ServerApiProtocol.ScenePolicy.UNSET
        private set

    val isConnected: Boolean
        get() = serverApiVersion != null

    fun initialize() {
        // One type is registered for both directions because the hello goes out and the replies
        // come back on the same channel.
        PayloadTypeRegistry.playC2S().register(ServerApiPayload.TYPE, ServerApiPayload.CODEC)
        PayloadTypeRegistry.playS2C().register(ServerApiPayload.TYPE, ServerApiPayload.CODEC)

        // Say hello as soon as the server registers the API channel.
        C2SPlayChannelEvents.REGISTER.register { _, _, _, channels ->
            if (channels.contains(ServerApiPayload.TYPE.comp_2242())) {
                sendHello()
            }
        }

        ClientPlayNetworking.registerGlobalReceiver(ServerApiPayload.TYPE) { payload, _ ->
            handle(payload.data)
        }

        // Also say hello on join if the channel is already known.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            if (ClientPlayNetworking.canSend(ServerApiPayload.TYPE)) {
                sendHello()
            }
        }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> reset() }
    }

    @JvmStatic
    fun reset() {
        helloSent.set(false)
        serverApiVersion = null
        scenePolicy = ServerApiProtocol.ScenePolicy.UNSET
    }

    private fun sendHello() {
        // compareAndSet lets only one caller through per connection, even if both hooks race.
        if (!helloSent.compareAndSet(false, true)) return
        val minecraft = FabricLoader.getInstance().getModContainer("minecraft")
            .map { it.metadata.version.friendlyString }
            .orElse("unknown")
        ClientPlayNetworking.send(
            ServerApiPayload(ServerApiProtocol.encodeHello(PolyPlusConstants.VERSION, minecraft))
        )
    }

    private fun handle(data: ByteArray) {
        // Any decode exception, such as a truncated packet, is logged and the packet is dropped. A
        // null result for an unknown id returns quietly.
        val packet = runCatching { ServerApiProtocol.decode(data) }
            .onFailure { LOGGER.warn("Ignoring malformed OneClient server API packet: {}", it.message) }
            .getOrNull() ?: return
        when (packet) {
            is ServerApiProtocol.Welcome -> {
                serverApiVersion = packet.serverApiVersion
                LOGGER.info(
                    "Server supports the OneClient server API {} (protocol {})",
                    packet.serverApiVersion, packet.protocolVersion
                )
            }

            is ServerApiProtocol.LobbyScenes -> {
                scenePolicy = packet.policy
                LOGGER.info("Server set lobby scene capture to {}", packet.policy)
            }
        }
    }
}
