package org.melmevik.polyplus.client.status

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * Polls the status page and turns changes in it into [Notifications], so that
 * players know why the client is not behaving (or that the fix has arrived).
 */
object StatusPage {
    /** Where players go for the whole story. */
    const val PAGE_URL = "https://status.example"

    /** The banner state that means nothing is going on. */
    const val OPERATIONAL = "operational"

    /** The planned-maintenance state. */
    const val MAINTENANCE = "maintenance"

    /** The machine-readable form of the status page, on the page the settings name. */
    private val FEED_URL get() = "${PolyPlusConfig.statusPageUrl}/index.json"

    /** Every five minutes. */
    private const val POLL_INTERVAL_MS = 5 * 60_000L

    /**
     * Only entries in `included` with this type are read as services.
     */
    private const val RESOURCE_TYPE = "status_page_resource"

    /** The status page resource that corresponds to the backend. */
    private const val BACKEND_SERVICE = "Gala Client"

    private const val TITLE = "Gala Client"

    private val LOGGER: Logger = LogManager.getLogger("PolyPlus/Status")

    private val _status = MutableStateFlow<ServiceStatus?>(null)

    /** The last status read from the page, `null` before the first successful poll. */
    val status = _status.asStateFlow()

    private var poller: Job? = null

    // The last state we have let the player hear about. Notifying on every
    // poll would bury them in repeats of something that has not changed, so we
    // remember the last state we announced. It starts as operational, so a page
    // that is already in trouble when we first look counts as news.
    private var notifiedState = OPERATIONAL

    // The last announcement seen, so that each one is shown only once.
    private var notifiedAnnouncement: String? = null

    /** Begins polling. Does nothing if polling is already running. */
    fun start() {
        // A poller that has finished or been cancelled can be replaced by a fresh one.
        if (poller?.isActive == true) return
        poller = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            while (true) {
                poll()
                // The wait comes after the poll, so the first read happens as soon as polling
                // starts.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * The player-facing sentence to soften a "cannot reach the backend" message
     * with. Empty when the status page says the backend is fine, because then
     * the unreachable backend is almost certainly this device's own network.
     */
    fun disconnectHint(): String = if (_status.value?.affects(BACKEND_SERVICE) == true)
        " Updates at status.example." else ""

    /** One read of the status page. Failures other than cancellation are only logged. */
    private suspend fun poll() {
        // Catching everything also catches cancellation. If this coroutine is being cancelled,
        // ensureActive rethrows so the polling loop stops; a CancellationException that does not
        // come from our own cancellation is only logged.
        runCatching { fetch() }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .onSuccess { update(it) }
            .onFailure { LOGGER.debug("Could not fetch the status page", it) }
    }

    private suspend fun fetch(): ServiceStatus {
        val response = PolyPlusClient.HTTP.get(FEED_URL)
        check(response.status.isSuccess()) { "Status page returned ${response.status}" }
        val feed = PolyPlusClient.JSON.decodeFromString(StatusFeed.serializer(), response.bodyAsText())
        return ServiceStatus(
            feed.data?.attributes?.aggregateState?.takeIf(String::isNotBlank) ?: OPERATIONAL,
            feed.data?.attributes?.announcement?.takeIf(String::isNotBlank),
            feed.included
                .filter { it.type == RESOURCE_TYPE }
                .mapNotNull { it.attributes }
                .filter { it.status != null && it.status != OPERATIONAL }
                .mapNotNull { it.publicName?.takeIf(String::isNotBlank) },
        )
    }

    private fun update(current: ServiceStatus) {
        // The latest status is published on every poll, whether or not anything is announced.
        _status.value = current

        val stateChanged = current.state != notifiedState
        val newAnnouncement = current.announcement?.takeIf { it != notifiedAnnouncement }
        // This is overwritten on every poll, so an announcement that disappears and later returns
        // is shown again.
        notifiedAnnouncement = current.announcement
        if (stateChanged) notifiedState = current.state

        when {
            // From trouble back to normal: the news players were waiting on.
            stateChanged && current.operational -> notify {
                Notifications.success(TITLE, "All Gala Client services are working again.")
            }
            // A move from one trouble state to another counts as a change and is announced too.
            stateChanged -> {
                // Any new announcement is folded into the state message, giving "<summary>.
                // <announcement>", so it never gets a second notification in the same poll.
                val message = listOfNotNull(current.summary() + ".", newAnnouncement)
                    .joinToString(" ")
                notify {
                    if (current.maintenance) Notifications.info(TITLE, message)
                    else Notifications.error(TITLE, message)
                }
            }
            newAnnouncement != null -> notify {
                Notifications.info(TITLE, newAnnouncement)
            }
        }
    }

    // A notification failing to show should never bring anything down with it.
    private inline fun notify(block: () -> Unit) = try {
        block()
    } catch (t: Throwable) {
        LOGGER.debug("Could not show a status notification", t)
    }
}
