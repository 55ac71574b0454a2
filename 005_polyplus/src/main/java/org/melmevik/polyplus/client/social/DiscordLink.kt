/*
 * Keeps one observable State for the player's Discord link and changes it through three
 * asynchronous flows. refresh loads the linked accounts, startLink opens an authorize page and
 * watches for a new link, and unlink removes the link. All work runs on PolyPlusClient.SCOPE and
 * writes back through _state, so callers only read state. waitJob marks the single live link wait,
 * and refresh and unlink cancel that wait before they change state. report turns failures into
 * error toasts, and 401 or 403 responses flag the state as SignedOut.
 */
package org.melmevik.polyplus.client.social

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.minecraft.class_310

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
 * Links and unlinks the player's Discord account with PolyPlus.
 *
 * Linking and unlinking only run while online services are allowed.
 */
object DiscordLink {
    private val LOGGER: Logger = LogManager.getLogger()

    private const val PROVIDER = "discord"
    /**
     * The server is polled at most every 3 s, focus is checked every 250 ms, and the whole wait
     * lasts 180 s. That gives about 720 ticks and at most 60 timed polls.
     */
    private const val POLL_MS = 3000L
    private const val WAIT_MS = 180_000L
    private const val TICK_MS = 250L

    /** Why account management cannot run right now. */
    enum class Unavailable { SignedOut }

    /**
     * The current state of Discord linking. [link] is the linked account, null when unlinked.
     * [unavailable] is just [Unavailable.SignedOut], set when a request failed because the
     * session is signed out.
     */
    data class State(
        val link: LinkedAccountInfo? = null,
        val loaded: Boolean = false,
        val loading: Boolean = false,
        val waiting: Boolean = false,
        val url: String? = null,
        val unlinking: Boolean = false,
        val unavailable: Unavailable? = null,
        val joinServer: Boolean = true,
    )

    /**
     * Every writer goes through update or a whole-value assignment, and outside code only sees the
     * read-only state.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Only unlink takes this lock, so two unlink requests never overlap. load and the link wait
     * run without it.
     */
    private val lock = Mutex()

    /**
     * The link job compares this field against itself in its finally block. That stops an older,
     * cancelled wait from clearing the waiting flag of a newer one.
     */
    @Volatile
    private var waitJob: Job? = null

    /**
     * Holds the UUID of the player whose data the state currently holds. It is null until the
     * first refresh for a player.
     */
    @Volatile
    private var loadedFor: UUID? = null

    /** Whether online services are allowed. */
    fun available(): Boolean = PrivacyConsent.allowsOnlineServices()

    /**
     * Refreshes the cached linked account from the server together with its signed-in status.
     * The cached state is reset first when the local player has changed.
     */
    fun refresh() {
        // When consent is withdrawn, any wait stops and the cached link is dropped, and no request
        // is made.
        if (!available()) {
            cancelLink()
            _state.value = State()
            return
        }
        val owner = ClientPlatform.localPlayerUuid()
        // When the player changes, the state resets before the load starts, so the previous
        // player's link is never shown to the new one.
        if (owner != loadedFor) {
            cancelLink()
            _state.value = State()
            loadedFor = owner
        }
        // Each call starts its own load, so with overlapping refreshes the load that finishes last
        // decides the state.
        PolyPlusClient.SCOPE.launch { load() }
    }

    /**
     * Starts linking this account to Discord. Fetches a one-time authorize URL, opens it in the
     * browser, then watches for the link to appear: it polls every few seconds, and at once when
     * the game window regains focus. A toast confirms the link, and if the join-server option is
     * on it opens the Discord invite too. No-op while a link is already in flight.
     */
    fun startLink() {
        // The waiting flag makes repeated clicks no-ops until the current wait's finally clears
        // it.
        if (!available() || _state.value.waiting) return
        waitJob?.cancel()
        _state.update { it.copy(waiting = true) }
        // Create the job unstarted and publish it before starting, so a fast link that completes
        // at once cannot reach its finally block before [waitJob] is assigned.
        val job = PolyPlusClient.SCOPE.launch(start = CoroutineStart.LAZY) {
            try {
                // On failure the job reports and returns, and the finally block still clears
                // waiting and url.
                val url = AccountApi.startDiscordLink()
                    .getOrElse {
                        report("Couldn't start linking Discord", it)
                        return@launch
                    }
                _state.update { it.copy(url = url) }
                ClientPlatform.openUri(url)

                val base = _state.value.link
                // The baseline is the (providerUserId, linkedAt) pair of the link known before
                // starting. A poll that returns the same pair is the old link, so only a different
                // account or a relink with a new linkedAt counts. With no prior link the baseline
                // is null, and any Discord entry counts.
                val baseline = base?.let { it.providerUserId to it.linkedAt }
                val deadline = System.currentTimeMillis() + WAIT_MS
                var nextPoll = System.currentTimeMillis() + POLL_MS
                var focused = windowFocused()
                // Each tick polls when focus has just returned or when nextPoll has passed. For
                // example, if focus comes back at 1.0 s, the poll runs at once and nextPoll moves
                // to 4.0 s.
                while (System.currentTimeMillis() < deadline) {
                    delay(TICK_MS)
                    val focusedNow = windowFocused()
                    val focusReturned = focusedNow && !focused
                    focused = focusedNow
                    if (!focusReturned && System.currentTimeMillis() < nextPoll) continue
                    nextPoll = System.currentTimeMillis() + POLL_MS
                    // A failed request and a list without a Discord entry are treated the same:
                    // keep waiting until the deadline.
                    val link = AccountApi.links().getOrNull()
                        ?.let { linked -> discord(linked) } ?: continue
                    if ((link.providerUserId to link.linkedAt) == baseline) continue
                    // A successful request shows the session is signed in, so any SignedOut flag
                    // is cleared.
                    _state.update { it.copy(link = link, loaded = true, unavailable = null) }
                    notify("Discord linked as ${link.label()}")
                    // joinServer is read at the moment of success, so toggling it during the wait
                    // still takes effect.
                    if (_state.value.joinServer) ClientPlatform.openUri("https://invite.example/discord")
                    return@launch
                }
                LOGGER.warn("Discord link wasn't completed within {} seconds", WAIT_MS / 1000)
                notify("Didn't hear back from Discord. Try linking again.")
            } finally {
                // This block runs on success, failure, timeout and cancellation. Only the job that
                // is still published clears waiting and url. cancelLink nulls waitJob itself, so a
                // cancelled job leaves state alone here.
                if (waitJob == coroutineContext.job) {
                    waitJob = null
                    _state.update { it.copy(waiting = false, url = null) }
                }
            }
        }
        // The job is published first and started second, so the job compares as current when its
        // finally runs.
        waitJob = job
        job.start()
    }

    /** Whether a successful link also opens the Discord invite. */
    fun setJoinServer(join: Boolean) {
        _state.update { it.copy(joinServer = join) }
    }

    /** Aborts an in-flight Discord link wait. */
    fun cancelLink() {
        // Cancelling is cooperative: the job stops at its next suspension, and its finally then
        // finds waitJob no longer pointing to itself.
        waitJob?.cancel()
        waitJob = null
        _state.update { it.copy(waiting = false, url = null) }
    }

    /**
     * Removes the linked Discord account. On success the cached link clears.
     */
    fun unlink() {
        if (!available() || _state.value.unlinking) return
        // The wait is cancelled before the link is removed, so a pending wait cannot write a link
        // back afterwards.
        cancelLink()
        _state.update { it.copy(unlinking = true) }
        PolyPlusClient.SCOPE.launch {
            lock.withLock {
                AccountApi.unlink(PROVIDER)
                    .onSuccess { _state.update { it.copy(link = null, loaded = true) } }
                    .onFailure { report("Couldn't unlink Discord", it) }
                // The unlinking flag clears on both success and failure, which lets unlink be
                // tried again.
                _state.update { it.copy(unlinking = false) }
            }
        }
    }

    /** Reads the linked accounts from the server. */
    private suspend fun load() {
        // A success replaces the cached link with the Discord entry, or with null when no entry
        // exists.
        _state.update { it.copy(loading = true) }
        AccountApi.links().onSuccess { accounts ->
            _state.update { it.copy(link = discord(accounts), loaded = true, loading = false, unavailable = null) }
        }.onFailure {
            LOGGER.warn("Failed to load linked accounts", it)
            // Failure order decides the result. Disabled services reset everything, including
            // joinServer back to true. A 401 or 403 drops the link and flags SignedOut. Any other
            // error keeps the cached link.
            _state.update { prior ->
                when {
                    // Online services are off: reset to the empty state.
                    it is OnlineServicesDisabledException -> State()
                    // An expired session drops the cached link and flags the sign-in.
                    signedOut(it) -> prior.copy(link = null, loaded = true, loading = false, unavailable = Unavailable.SignedOut)
                    else -> prior.copy(loaded = true, loading = false)
                }
            }
        }
    }

    /** Logs a failed account operation and surfaces a readable failure. Cancellation stays quiet. */
    private fun report(what: String, cause: Throwable) {
        // Coroutine cancellation arrives as this type, so aborted waits and jobs never toast.
        if (cause is CancellationException) return
        LOGGER.warn(what, cause)
        // Flag an expired session.
        if (signedOut(cause)) _state.update { it.copy(unavailable = Unavailable.SignedOut) }
        // Checks run in order: disabled, then signed out, then 429, then 5xx, then a connection
        // hint. For example, a 403 on unlink reads "Couldn't unlink Discord. Couldn't sign in to
        // PolyPlus."
        val message = when {
            // Online services are off: a plain explainer rather than the raw refusal.
            cause is OnlineServicesDisabledException ->
                "Online features are off. Turn them on under Privacy in the PolyPlus settings."
            signedOut(cause) -> "$what. Couldn't sign in to PolyPlus."
            (cause as? ClientRequestException)?.response?.status == HttpStatusCode.TooManyRequests ->
                "$what. Try again in a moment."
            cause is ServerResponseException -> "$what. The PolyPlus servers are having trouble."
            else -> "$what. Check your connection."
        }
        // runCatching keeps a failing notification from throwing out of the calling coroutine.
        runCatching { Notifications.error("PolyPlus", message) }
    }

    /** Shows an HUD toast, swallowing any failure to do so. */
    private fun notify(message: String) {
        // This is used for link success and for timeout, while report's error toasts handle
        // failures.
        runCatching { Notifications.info("PolyPlus", message) }
    }

    /** True when a request failed because the player is signed out (401/403). */
    private fun signedOut(e: Throwable): Boolean =
        e is ClientRequestException &&
            (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)

    /** Picks the discord entry from an account list, or null. */
    private fun discord(accounts: List<LinkedAccountInfo>): LinkedAccountInfo? =
        accounts.firstOrNull { it.provider == PROVIDER }

    /** The name shown for a link: the username, or the account id when no username was stored. */
    fun LinkedAccountInfo.label(): String =
        username?.takeIf { it.isNotBlank() } ?: providerUserId

    /**
     * Whether the game window has OS focus, falling back to `true` if the check fails.
     */
    private fun windowFocused(): Boolean =
        runCatching { class_310.method_1551().method_1569() }.getOrDefault(true)
}
