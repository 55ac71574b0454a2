package org.melmevik.polyplus.client.network.websocket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.refreshAfterConnect
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.party.PartySocketEvent
import org.melmevik.polyplus.events.WebSocketMessage
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The realtime link to the backend: one websocket, opened with the account's bearer token, that
 * carries [ServerboundPacket]s out and posts each [ClientboundPacket] it receives as a
 * [WebSocketMessage] (a party change as its [PartySocketEvent]). A dropped or refused connection is tried again with a growing pause; a
 * refused token is swapped for a refreshed one first. The address is the `polyplus.websocket.url`
 * setting, else the backend's `/ws`. Each new connection first re-syncs the cosmetics and social state ([refreshAfterConnect]).
 */
object PolyConnection {
    private val LOGGER = LogManager.getLogger("PolyPlus/Connection")

    private const val FIRST_RETRY_MILLIS = 1_000L
    private const val MAX_RETRY_MILLIS = 60_000L

    private val client by lazy { PolyPlusClient.HTTP.config { install(WebSockets) } }
    private val closedListeners = CopyOnWriteArrayList<() -> Unit>()

    @Volatile
    private var session: DefaultClientWebSocketSession? = null
    private var job: Job? = null

    val url: String
        get() = System.getProperty("polyplus.websocket.url")
            ?: (PolyPlusConfig.apiUrl.trimEnd('/').replaceFirst("http", "ws") + "/ws")

    fun isConnected(): Boolean = session?.isActive == true

    /** Opens the connection unless it is open or being opened. */
    @Synchronized
    fun connect() {
        if (job?.isActive == true) return
        job = PolyPlusClient.SCOPE.launch { run() }
    }

    /** Drops the connection, if any, and opens a fresh one at once. */
    @Synchronized
    fun reconnect() {
        job?.cancel()
        session = null
        job = PolyPlusClient.SCOPE.launch { run() }
    }

    /** Queues [packet] on the open connection; fails when there is none. */
    fun sendPacket(packet: ServerboundPacket): Result<Unit> = runCatching {
        val open = session?.takeIf { it.isActive } ?: throw IllegalStateException("Not connected to Poly+")
        val text = PolyPlusClient.JSON.encodeToString(ServerboundPacket.serializer(), packet)
        open.outgoing.trySend(Frame.Text(text)).getOrThrow()
    }

    /** Runs [listener] each time an open connection closes. */
    fun onClosed(listener: () -> Unit) {
        closedListeners += listener
    }

    /** The pause before the attempt that follows [failures] failed ones in a row. */
    internal fun retryDelayMillis(failures: Int): Long =
        (FIRST_RETRY_MILLIS shl (failures - 1).coerceIn(0, 16)).coerceAtMost(MAX_RETRY_MILLIS)

    private suspend fun run() {
        var failures = 0
        var refused = false
        while (PrivacyConsent.allowsOnlineServices()) {
            val outcome = runCatching {
                val token = if (refused) PolyAuthorization.refresh() else PolyAuthorization.current()
                client.webSocket(url, request = { bearerAuth(token) }) {
                    session = this
                    failures = 0
                    refused = false
                    LOGGER.info("Connected to Poly+")
                    refreshAfterConnect()
                    try {
                        for (frame in incoming) if (frame is Frame.Text) dispatch(frame.readText())
                    } finally {
                        // A cancelled connection's close can come after reconnect() opened the next one: leave that one in place.
                        if (session === this) session = null
                        closedListeners.forEach { runCatching(it) }
                    }
                    refused = closeReason.await()?.knownReason == CloseReason.Codes.VIOLATED_POLICY
                }
            }
            if (!currentCoroutineContext().isActive) return
            outcome.exceptionOrNull()?.let { LOGGER.debug("Poly+ connection failed", it) }
            failures++
            delay(retryDelayMillis(failures))
        }
    }

    /** Posts one received packet, or party event; one the client doesn't know is skipped. */
    internal fun dispatch(text: String) {
        decode(ClientboundPacket.serializer(), text)?.let { return EventManager.post(WebSocketMessage(it)) }
        decode(PartySocketEvent.serializer(), text)?.let { return EventManager.post(it) }
        LOGGER.debug("Skipping an unknown packet: {}", text)
    }

    private fun <T> decode(serializer: KSerializer<T>, text: String): T? = try {
        PolyPlusClient.JSON.decodeFromString(serializer, text)
    } catch (e: SerializationException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
