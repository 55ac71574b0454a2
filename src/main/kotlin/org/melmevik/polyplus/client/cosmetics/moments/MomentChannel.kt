/*
 * Receives kill messages on the polyplus:moment channel and passes each killer/victim pair to
 * Moments.onKill. initialize registers the payload type and codec, the receiver and the connection
 * hooks, so nothing arrives before it runs. Channel registration and join set the shared announced
 * flag, and unregistration and disconnect clear it. handle drops messages until that flag is set,
 * rejects payloads of the wrong size, and hands valid pairs to ClientPlatform.runOnMain.
 */
package org.melmevik.polyplus.client.cosmetics.moments

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.network.FriendlyByteBuf

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Receives kill moments from the server: the killer and victim UUIDs, each as two big-endian longs (32 bytes).
 *
 * Messages are only acted on once the server has announced the channel, either by registering it or by being able
 * to receive it on join.
 */
object MomentChannel {
    const val NAMESPACE = "polyplus"
    const val PATH = "moment"
    const val CHANNEL = "$NAMESPACE:$PATH"
    /**
     * Two UUIDs of two 8-byte longs each give 32 bytes, while the codec keeps up to MAX_BYTES so
     * oversized messages can still be read and reported.
     */
    const val PAYLOAD_BYTES = 32
    const val MAX_BYTES = 64

    private val LOGGER: Logger = LogManager.getLogger("PolyPlus/Moments")

    /**
     * Volatile because the event callbacks write it and handle reads it, possibly on different
     * threads.
     */
    @Volatile
    var announced = false
        private set

    /**
     * Set once and never cleared, since reset only touches announced, so at most one size warning
     * is logged per run.
     */
    @Volatile
    private var warned = false

    fun initialize() {
        PayloadTypeRegistry.playS2C().register(MomentPayload.TYPE, MomentPayload.CODEC)

        C2SPlayChannelEvents.REGISTER.register { _, _, _, channels ->
            if (MomentPayload.TYPE.comp_2242() in channels) announce()
        }
        C2SPlayChannelEvents.UNREGISTER.register { _, _, _, channels ->
            if (MomentPayload.TYPE.comp_2242() in channels) reset()
        }

        ClientPlayNetworking.registerGlobalReceiver(MomentPayload.TYPE) { payload, implicit ->
            handle(payload.data)
        }

        // Covers a server whose channel is already sendable at join, when no REGISTER event would
        // follow.
        ClientPlayConnectionEvents.JOIN.register { _, _, client ->
            if (ClientPlayNetworking.canSend(MomentPayload.TYPE)) announce()
        }

        // Clears announcement so the next server has to announce the channel again.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> reset() }
    }

    @JvmStatic
    fun reset() {
        announced = false
    }

    /**
     * A legacy custom payload (1.8.9's play listener, MixinClientPacketListener): a `REGISTER` listing
     * [CHANNEL] announces it, as the modern channel registration does, and a payload on it is handled.
     */
    @JvmStatic
    fun onLegacyPayload(channel: String, data: FriendlyByteBuf) {
        when (channel) {
            // A REGISTER payload lists channel names separated by NUL bytes.
            "REGISTER" -> if (CHANNEL in data.toByteArray().toString(Charsets.UTF_8).split('\u0000')) announce()
            CHANNEL -> handle(data.toByteArray())
        }
    }

    /** Null if the payload is the wrong size. */
    fun decode(data: ByteArray): Pair<UUID, UUID>? {
        // A message capped at 64 bytes or one shorter than 32 returns null here, and handle then
        // warns.
        if (data.size != PAYLOAD_BYTES) return null
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // Bytes 0–15 become the killer, most significant half first, and bytes 16–31 become the
        // victim.
        val killer = UUID(buffer.long, buffer.long)
        val victim = UUID(buffer.long, buffer.long)
        return killer to victim
    }

    private fun announce() {
        // Logs only on the false-to-true change, so announcing through both REGISTER and JOIN logs
        // once.
        if (!announced) LOGGER.info("Server announced {}, kill effects are on", CHANNEL)
        announced = true
    }

    private fun handle(data: ByteArray) {
        if (!announced) return

        val pair = decode(data)
        if (pair == null) {
            if (!warned) {
                warned = true
                LOGGER.warn("Ignoring a {} message of {} bytes, expected {}", CHANNEL, data.size, PAYLOAD_BYTES)
            }
            return
        }

        ClientPlatform.runOnMain { Moments.onKill(pair.first, pair.second) }
    }
}
