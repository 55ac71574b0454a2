/*
 * Handles other players' requests to join the host's world. Each request arrives as a WebSocket
 * packet and is answered at once or queued, depending on the party host-join setting. Queued
 * requests sit in an observable list, each with a notification whose Allow and Deny buttons send
 * the answer over HTTP on a coroutine. A successful answer, or expiry found by tick, retires the
 * request by dismissing its notice and removing it from the list. earlyInitialize must run before
 * packets are handled, and tick must be called repeatedly for expiry to happen.
 */
package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.Instant
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.notifications.v1.Notification
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.events.WebSocketMessage

object HostJoinRequests {

    private val LOGGER = LogManager.getLogger()

    fun earlyInitialize() {
        // Packets arrive posted as WebSocketMessage events.
        eventHandler { message: WebSocketMessage ->
            (message.packet as? ClientboundPacket.HostedJoinRequested)?.let(::onRequested)
        }.register()
    }

    class Request(
        val id: String,
        val sessionId: String,
        val player: String,
        val expiresAt: Long,
    ) {

        /**
         * True while an answer is in flight, so repeated clicks send nothing more; it is reset
         * only on failure, letting the user try again.
         */
        var answering by mutableStateOf(false)
        val name: String get() = PlayerNamesRepository.nameOr(player)
        internal var notice: Notification? = null
    }

    val pending: SnapshotStateList<Request> = mutableStateListOf()

    private const val MIN_NOTICE_MS = 1_000L
    private const val FALLBACK_MS = 60_000L

    private fun onRequested(packet: ClientboundPacket.HostedJoinRequested) {
        PlayerNamesRepository.resolve(listOf(packet.player))
        when (PolyPlusPartyConfig.partyHostJoin) {
            HostJoinPolicy.NEVER -> respond(packet.requestId, false)
            HostJoinPolicy.ALWAYS -> respond(packet.requestId, true)
            HostJoinPolicy.ASK -> request(packet)
        }
    }

    private fun request(packet: ClientboundPacket.HostedJoinRequested) {
        // A repeated packet with a known request id is ignored, so no second notice is shown.
        if (pending.any { it.id == packet.requestId }) return
        val now = System.currentTimeMillis()
        // Fall back to a fixed window when the server's expiry can't be parsed
        val expiresAt = runCatching { Instant.parse(packet.expiresAt).toEpochMilli() }.getOrDefault(now + FALLBACK_MS)
        val request = Request(packet.requestId, packet.sessionId, packet.player, expiresAt)
        pending.add(request)

        fun title(name: String) = "$name wants to join your world"

        // The notice lasts until the request expires, but at least one second; an expiry already
        // in the past gives 1000 ms.
        request.notice = PartyNotices.send(
            title(request.name),
            (expiresAt - now).coerceAtLeast(MIN_NOTICE_MS).toFloat(),
            "Allow", { allow(request.id) },
            "Deny", { deny(request.id) },
        )

        // The title first uses whatever name is known now and is updated once the lookup started
        // in onRequested resolves; by then the notice may already be retired and null.
        PlayerNamesRepository.whenResolved(packet.player) { name ->
            request.notice?.update(title(name))
        }
    }

    fun allow(id: String) = answer(id, true)
    fun deny(id: String) = answer(id, false)

    private fun answer(id: String, allow: Boolean) {
        val request = pending.firstOrNull { it.id == id } ?: return
        if (request.answering) return
        request.answering = true
        // On success the request is removed instead of reset.
        respond(id, allow) { request.answering = false }
    }

    private fun respond(id: String, allow: Boolean, onFailure: () -> Unit = {}) {
        PolyPlusClient.SCOPE.launch {
            val response = if (allow) PartyApi.allowHostedJoin(id) else PartyApi.denyHostedJoin(id)
            // Removal is posted to the main thread rather than done on the coroutine.
            response.onSuccess { ClientPlatform.runOnMain { remove(id) } }
            response.onFailure {
                LOGGER.error(it.message, it)
                onFailure()
            }
        }
    }

    private fun remove(id: String) {
        // Matches are copied out first, so retire can remove from pending without changing the
        // list while iterating it.
        pending.filter { it.id == id }.forEach { retire(it) }
    }

    fun tick() {
        if (pending.isEmpty()) return
        val now = System.currentTimeMillis()
        // A request counts as expired only once the current time is strictly past expiresAt.
        pending.filter { now > it.expiresAt }.forEach { retire(it) }
    }

    private fun retire(request: Request) {
        request.notice?.let(PartyNotices::retire)
        request.notice = null
        pending.remove(request)
    }
}
