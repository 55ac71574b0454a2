package org.melmevik.polyplus.client.social

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.minecraft.Util
import net.minecraft.client.Minecraft
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.network.http.responses.LinkedAccountInfo
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.http.HttpStatusCode
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The local player's Discord link: loading it, linking one and unlinking it.
 *
 * Everything is gated on privacy consent; with online services off the state is simply cleared.
 */
object DiscordLink {

    private val LOGGER: Logger = LogManager.getLogger()

    /** The only provider surfaced here. */
    private const val PROVIDER = "discord"

    /** How often the linked-account list is polled while a link attempt is waiting. */
    private const val POLL_MS = 3_000L

    /**
     * How long the window may stay unfocused during a link attempt before the attempt is released
     * rather than stranding the button.
     */
    private const val WAIT_MS = 3L * 60 * 1000

    /** Sampling rate for the focus watcher. Only decides how soon the button comes back. */
    private const val TICK_MS = 250L

    /** Why the link list could not be loaded, when it could not. */
    enum class Unavailable {
        /** Signed out: the card asks to sign in rather than showing an error. */
        SignedOut
    }

    data class State(
        val link: LinkedAccountInfo? = null,
        /** True once load() has finished, so "no link" here means the account has none. */
        val loaded: Boolean = false,
        val loading: Boolean = false,
        val waiting: Boolean = false,
        val unlinking: Boolean = false,
        val unavailable: Unavailable? = null,
        /** Whether linking also joins the PolyPlus Discord server. */
        val joinServer: Boolean = true,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val lock = Mutex()
    @Volatile
    private var waitJob: Job? = null

    /**
     * The account the current [state] was loaded for, so [refresh] forgets it the moment the account
     * changes instead of continuing to show the last account's Discord link.
     */
    @Volatile
    private var loadedFor: UUID? = null

    fun available(): Boolean = PrivacyConsent.allowsOnlineServices()

    fun refresh() {
        if (!available()) {
            cancelLink()
            // A fresh State also resets joinServer to its default of true.
            _state.value = State()
            return
        }
        val current = ClientPlatform.localPlayerUuid()
        // A different account, including a switch to or from null, drops the old state and any
        // link attempt before loading again.
        if (current != loadedFor) {
            cancelLink()
            _state.value = State()
            loadedFor = current
        }
        PolyPlusClient.SCOPE.launch { lock.withLock { load() } }
    }

    /**
     * Opens the provider's login page and keeps polling the link list until the account appears
     * (or the window has been unfocused for [WAIT_MS]). A call that lands while one is already in
     * flight is dropped.
     */
    fun startLink() {
        // The waiting flag drops a second call while one is in flight. The cancel below only
        // clears a job left behind.
        if (!available() || _state.value.waiting) return
        waitJob?.cancel()
        _state.update { it.copy(waiting = true) }
        // Lazy, so the job can never observe itself through waitJob before the assignment below lands.
        val job = PolyPlusClient.SCOPE.launch(start = CoroutineStart.LAZY) {
            try {
                // Read once, so toggling joinServer after the attempt starts does not change it.
                val joinServer = _state.value.joinServer
                // The lock covers only the start request, not the polling loop, so refresh and
                // unlink are not blocked while a link attempt waits.
                lock.withLock { AccountApi.startLink(PROVIDER, joinServer) }
                    .onSuccess { url ->
                        Util.getPlatform().openUri(url)
                        var lastPoll = System.currentTimeMillis()
                        // Zero means the window is focused. The first unfocused tick records the
                        // time, and refocusing resets it. So the attempt is given up only after
                        // 180000 ms of unbroken absence.
                        var awaySince = 0L
                        while (true) {
                            delay(TICK_MS)
                            val now = System.currentTimeMillis()
                            if (windowFocused()) {
                                awaySince = 0L
                            } else if (awaySince == 0L) {
                                awaySince = now
                            } else if (now - awaySince >= WAIT_MS) {
                                break
                            }
                            // Ticks every 250 ms only watch focus. The link list is fetched at
                            // most every 3000 ms, which is about once every 12 ticks.
                            if (now - lastPoll < POLL_MS) continue
                            lastPoll = now
                            // A failed request or a list with no Discord entry keeps waiting
                            // rather than ending the attempt.
                            val link = AccountApi.links().getOrNull()?.discord() ?: continue
                            _state.update { it.copy(link = link, loaded = true, unavailable = null) }
                            notify("Linked Discord account ${link.label()}.")
                            break
                        }
                    }
                    .onFailure { report("Couldn't start linking Discord", it) }
            } finally {
                // Only the attempt still registered in waitJob may clear it. A later startLink or
                // cancelLink may already have replaced or cleared it, and an older job finishing
                // late must not switch off waiting for the newer attempt.
                if (waitJob === coroutineContext[Job]) {
                    waitJob = null
                    _state.update { it.copy(waiting = false) }
                }
            }
        }
        // Assigned before start, so the finally check above can match this job.
        waitJob = job
        job.start()
    }

    fun setJoinServer(join: Boolean) {
        _state.update { it.copy(joinServer = join) }
    }

    /** Abandons a link attempt in flight. Harmless when nothing is running. */
    fun cancelLink() {
        waitJob?.cancel()
        waitJob = null
        _state.update { it.copy(waiting = false) }
    }

    fun unlink() {
        if (!available() || _state.value.unlinking) return
        // Any link attempt in flight is abandoned first, so it cannot report a link that is being
        // removed.
        cancelLink()
        _state.update { it.copy(unlinking = true) }
        PolyPlusClient.SCOPE.launch {
            lock.withLock {
                AccountApi.unlink(PROVIDER)
                    .onSuccess { _ ->
                        _state.update { it.copy(link = null, unlinking = false) }
                        notify("Discord account unlinked.")
                    }
                    .onFailure { error ->
                        _state.update { it.copy(unlinking = false) }
                        report("Couldn't unlink Discord", error)
                    }
            }
        }
    }

    private suspend fun load() {
        _state.update { it.copy(loading = true) }
        AccountApi.links().onSuccess { links ->
            _state.update {
                it.copy(
                    link = links.discord(),
                    loaded = true,
                    loading = false,
                    unavailable = null,
                )
            }
        }.onFailure { t ->
            LOGGER.warn("Failed to load linked accounts", t)
            _state.update {
                when {
                    // Online services turned off clear everything, including loaded, as in
                    // refresh.
                    t is OnlineServicesDisabledException -> State()
                    t.signedOut() -> it.copy(
                        link = null,
                        loaded = true,
                        loading = false,
                        unavailable = Unavailable.SignedOut,
                    )
                    else -> it.copy(loaded = true, loading = false)
                }
            }
        }
    }

    private fun report(fallback: String, error: Throwable) {
        // A cancelled link attempt ends quietly, without a log line or notification.
        if (error is CancellationException) return
        LOGGER.warn(fallback, error)
        // This is marked separately from the message so the card switches to asking for sign-in.
        if (error.signedOut()) {
            _state.update { it.copy(unavailable = Unavailable.SignedOut) }
        }
        val message = when {
            // Names the toggle rather than the status: this is a decision the player made, not a network failure.
            error is OnlineServicesDisabledException ->
                "Online features are off. Turn them on under Privacy in the PolyPlus settings."
            error.signedOut() -> "$fallback. Couldn't sign in to PolyPlus."
            error is ClientRequestException && error.response.status == HttpStatusCode.TooManyRequests ->
                "$fallback. Try again in a moment."
            error is ServerResponseException -> "$fallback. The PolyPlus servers are having trouble."
            else -> "$fallback. Check your connection."
        }
        // Showing the notification is best-effort and must never throw.
        runCatching { Notifications.error("PolyPlus", message) }
    }

    /** Tells the player something resolved (OneConfig notification). */
    private fun notify(message: String) {
        runCatching { Notifications.info("PolyPlus", message) }
    }

    /** Whether a request failed because the player is not signed in to PolyPlus. */
    private fun Throwable.signedOut(): Boolean =
        this is ClientRequestException &&
            (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden)

    /**
     * Only the first Discord entry counts if the list has several.
     */
    private fun List<LinkedAccountInfo>.discord() = firstOrNull { it.provider == PROVIDER }

    /** The account's username, falling back to its provider id when the username is missing or blank. */
    fun LinkedAccountInfo.label(): String =
        username?.takeIf { it.isNotBlank() } ?: providerUserId

    /**
     * Whether the window is focused. Always true where the lookup fails, so the timeout can never fire
     * by accident.
     */
    private fun windowFocused(): Boolean =
        runCatching { Minecraft.getInstance().isWindowActive }.getOrDefault(true)

}
