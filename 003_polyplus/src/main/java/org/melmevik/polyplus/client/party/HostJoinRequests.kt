package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.notifications.v1.Notification
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.events.WebSocketMessage

/**
 * The host side of hosted-world joins: who is waiting on someone to let them in, and the choice
 * the config makes for them.
 */
object HostJoinRequests {
    internal val LOGGER: Logger = LogManager.getLogger()

    /** The shortest time a request notice stays on screen. */
    private const val MIN_NOTICE_MS = 1_000L

    /** Fallback expiry when the packet's expiry can't be read. */
    private const val FALLBACK_MS = 60_000L

    /** One guest waiting at the door. */
    class Request(
        /** The server's id for the request. */
        val id: String,
        /** The hosted world the guest wants in. */
        val sessionId: String,
        /** The guest's account id. */
        val player: String,
        /** Epoch millis. After this, [tick] retires the request. */
        val expiresAt: Long
    ) {
        /** A resolve is already in flight. */
        var answering by mutableStateOf(false)

        /** The popup on screen; null once this request was retired. */
        internal var notice: Notification? = null

        /** The guest's name as the names repository gives it. */
        val name: String
            get() = PlayerNamesRepository.nameOr(player)
    }

    /** The queue, oldest first. */
    val pending = mutableStateListOf<Request>()

    /** Start listening for hosted join packets. */
    fun earlyInitialize() {
        object : EventHandler<WebSocketMessage>() {
            override fun handle(event: WebSocketMessage): Boolean {
                when (val packet = event.packet) {
                    is ClientboundPacket.HostedJoinRequested -> ClientPlatform.runOnMain { onRequested(packet) }
                    is ClientboundPacket.HostedJoinResolved -> ClientPlatform.runOnMain { remove(packet.requestId) }
                    else -> {}
                }
                return false
            }

            override fun getEventClass(): Class<WebSocketMessage> = WebSocketMessage::class.java
        }.register()
    }

    /** A guest knocked. Apply the configured response, or start the wait. */
    internal fun onRequested(packet: ClientboundPacket.HostedJoinRequested) {
        // Resolve the guest's name ahead of showing it.
        PlayerNamesRepository.resolve(listOf(packet.player))
        when (PolyPlusPartyConfig.partyHostJoin) {
            // ALWAYS and NEVER answer straight away without queueing, so no notice appears and a
            // failure has nothing to reset.
            HostJoinPolicy.ALWAYS -> send(packet.requestId, allow = true)
            HostJoinPolicy.NEVER -> send(packet.requestId, allow = false)
            HostJoinPolicy.ASK -> ask(packet)
        }
    }

    /** Put a request on screen, and give it a countdown that runs out with the knock itself. */
    private fun ask(packet: ClientboundPacket.HostedJoinRequested) {
        // A repeated packet for a known id is ignored, so one request never gets two notices.
        if (pending.any { it.id == packet.requestId }) return

        val now = System.currentTimeMillis()
        // An unreadable expiry gives the guest 60 s from now. If now is 5000, that is 65000.
        val expiresAt = runCatching { Instant.parse(packet.expiresAt).toEpochMilli() }
            .getOrElse { now + FALLBACK_MS }

        val request = Request(packet.requestId, packet.sessionId, packet.player, expiresAt)
        pending.add(request)
        // A notice never shows for less than a second. If the expiry is only 300 ms away, it stays
        // 1000 ms, though tick may retire it sooner.
        request.notice = PartyNotices.send(
            title = "${request.name} wants to join your world",
            duration = (expiresAt - now).coerceAtLeast(MIN_NOTICE_MS),
            leftOption = "Allow",
            onLeft = { allow(request.id) },
            rightOption = "Deny",
            onRight = { deny(request.id) },
        )
    }

    /** Let the guest in. */
    fun allow(id: String) = answer(id, allow = true)

    /** Turn the guest away. */
    fun deny(id: String) = answer(id, allow = false)

    private fun answer(id: String, allow: Boolean) {
        val request = pending.firstOrNull { it.id == id } ?: return
        // Two quick presses must not fire two requests.
        if (request.answering) return
        request.answering = true

        // On failure the flag is cleared so Allow or Deny can be pressed again; on success the
        // request is removed, so the flag no longer matters.
        send(id, allow) { request.answering = false }
    }

    private fun send(id: String, allow: Boolean, onFailure: () -> Unit = {}) {
        PolyPlusClient.SCOPE.launch {
            val result = if (allow) PartyApi.allowHostedJoin(id) else PartyApi.denyHostedJoin(id)
            // The result is applied on the main thread, the same thread the packet handlers use
            // for pending.
            ClientPlatform.runOnMain {
                if (result.isSuccess) {
                    remove(id)
                    return@runOnMain
                }

                // A failed Result always carries its exception, so this cannot be null.
                val error = result.exceptionOrNull()!!
                LOGGER.warn("Could not answer hosted join request {}", id, error)
                // The server no longer knows the request, so it is dropped here as well.
                if (PartyErrors.code(error) == "join_request_not_found") remove(id)
                else {
                    onFailure()
                    SocialErrors.emit(PartyErrors.message(error, "Couldn't answer the join request"))
                }
            }
        }
    }

    /** Forget the request with this id and take down its notice. */
    internal fun remove(id: String) {
        // filter builds a separate list first, so retire can remove from pending without changing
        // the list being walked.
        pending.filter { it.id == id }.forEach(::retire)
    }

    private fun retire(request: Request) {
        request.notice?.let(PartyNotices::retire)
        request.notice = null
        pending.remove(request)
    }

    /** Drop the requests that have expired. */
    fun tick() {
        // Skips reading the clock when nothing waits.
        if (pending.isEmpty()) return
        val now = System.currentTimeMillis()
        // Strictly greater, so a request is still live at exactly its expiry millisecond. The copy
        // made by filter lets retire mutate pending safely.
        pending.filter { now > it.expiresAt }.forEach(::retire)
    }
}
