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
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
 * Tracks the link between the player's account and Discord: loading it, starting a new link in
 * the browser and polling until it shows up, and unlinking.
 */
object DiscordLink {

    data class State(
        val link: LinkedAccountInfo? = null,
        val loaded: Boolean = false,
        val loading: Boolean = false,
        /** True between clicking "Link Discord" and the account showing up. */
        val waiting: Boolean = false,
        val unlinking: Boolean = false,
        val unavailable: Unavailable? = null,
        /** Whether to open the server invite once linking succeeds. */
        val joinServer: Boolean = true,
    )

    enum class Unavailable {
        SignedOut,
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun available(): Boolean = PrivacyConsent.allowsOnlineServices()

    private val lock = Mutex()
    @Volatile
    private var waitJob: Job? = null
    @Volatile
    private var loadedFor: UUID? = null

    fun refresh() {
        // With online services off, wipe the link and anything waiting on one.
        if (!available()) {
            cancelLink()
            _state.value = State()
            return
        }
        val uuid = ClientPlatform.localPlayerUuid()
        // Also fires when the UUID goes to or from null.
        if (uuid != loadedFor) {
            // A different account is in: drop the old one's state before loading.
            cancelLink()
            _state.value = State()
            loadedFor = uuid
        }
        // The mutex keeps overlapping refreshes from interleaving their loading and loaded
        // updates.
        PolyPlusClient.SCOPE.launch { lock.withLock { load() } }
    }

    private suspend fun load() {
        _state.update { it.copy(loading = true) }
        AccountApi.links().onSuccess { links ->
            _state.update { it.copy(link = links.discord(), loaded = true, loading = false, unavailable = null) }
        }.onFailure { error ->
            LOGGER.warn("Failed to load linked accounts", error)
            _state.update {
                when {
                    // Resets to a blank state, the same as refresh does when online services are
                    // off.
                    error is OnlineServicesDisabledException -> State()
                    // 401 and 403 mark the player signed out and drop any shown link. Other
                    // failures keep the last known link.
                    signedOut(error) -> it.copy(loading = false, loaded = true, link = null, unavailable = Unavailable.SignedOut)
                    else -> it.copy(loading = false, loaded = true)
                }
            }
        }
    }

    fun setJoinServer(join: Boolean) {
        _state.update { it.copy(joinServer = join) }
    }

    /**
     * Open Discord's consent page in the browser, then poll until the new grant shows up on the
     * profile response.
     */
    fun startLink() {
        // Ignores repeat clicks while an attempt is already waiting.
        if (!available() || _state.value.waiting) return
        waitJob?.cancel()
        _state.update { it.copy(waiting = true) }
        // LAZY so waitJob is assigned before the body can reach the check in its finally block.
        val job = PolyPlusClient.SCOPE.launch(start = CoroutineStart.LAZY) {
            try {
                AccountApi.startDiscordLink().onSuccess { url ->
                    ClientPlatform.openUri(url)
                    // Snapshot of the existing link, taken before polling, to tell a new grant
                    // apart from what was already there.
                    val before = _state.value.link?.let { it.providerUserId to it.linkedAt }
                    val deadline = System.currentTimeMillis() + WAIT_MS
                    var nextPoll = System.currentTimeMillis() + POLL_MS
                    // Seeded with the current focus so only a later change from unfocused to
                    // focused counts as returning.
                    var wasFocused = windowFocused()
                    // Poll right away when the player returns to the game window, otherwise
                    // every POLL_MS.
                    while (System.currentTimeMillis() < deadline) {
                        delay(POLL_TICK_MS)
                        val focused = windowFocused()
                        val returned = focused && !wasFocused
                        wasFocused = focused
                        // Ticks every POLL_TICK_MS but only calls the API every POLL_MS, or at
                        // once on a switch back into the window. That is at most about 60 timed
                        // polls in WAIT_MS (180_000 / 3_000).
                        if (!returned && System.currentTimeMillis() < nextPoll) continue
                        nextPoll = System.currentTimeMillis() + POLL_MS
                        // A failed request or a missing Discord entry just waits for the next poll
                        // instead of ending the attempt.
                        val found = AccountApi.links().getOrNull()?.discord() ?: continue
                        // Compares the pair, not just presence, so relinking the same account
                        // still counts once its linkedAt changes. With no link beforehand, before
                        // is null and any Discord entry ends the wait.
                        if ((found.providerUserId to found.linkedAt) != before) {
                            _state.update { it.copy(link = found, loaded = true, unavailable = null) }
                            notify("Discord linked as ${found.label()}")
                            // Reads joinServer at success time, so toggling it during the wait
                            // takes effect.
                            if (_state.value.joinServer) ClientPlatform.openUri(DISCORD_INVITE)
                            return@launch
                        }
                    }
                    // They may have closed the tab; leave the button live rather than failing.
                    notify("Didn't hear back from Discord. Try linking again.")
                }.onFailure { report("Couldn't start linking Discord", it) }
            } finally {
                // Only hand the flag back if this is still the live job, so a newer link
                // attempt's state isn't clobbered.
                if (waitJob === coroutineContext.job) {
                    waitJob = null
                    _state.update { it.copy(waiting = false) }
                }
            }
        }
        waitJob = job
        job.start()
    }

    fun cancelLink() {
        waitJob?.cancel()
        waitJob = null
        _state.update { it.copy(waiting = false) }
    }

    fun unlink() {
        if (!available() || _state.value.unlinking) return
        // Stops any link poll first so it can't set the link again after the unlink.
        cancelLink()
        _state.update { it.copy(unlinking = true) }
        PolyPlusClient.SCOPE.launch {
            AccountApi.unlink(DiscordLink.PROVIDER).onSuccess {
                _state.update { it.copy(link = null, unlinking = false) }
                notify("Discord unlinked")
            }.onFailure {
                _state.update { it.copy(unlinking = false) }
                report("Couldn't unlink Discord", it)
            }
        }
    }

    private fun signedOut(error: Throwable): Boolean =
        error is ClientRequestException &&
            (error.response.status == HttpStatusCode.Unauthorized || error.response.status == HttpStatusCode.Forbidden)

    private fun report(fallback: String, error: Throwable) {
        // Cancelling an attempt through cancelLink or refresh is not an error and shows nothing.
        if (error is CancellationException) return
        LOGGER.warn(fallback, error)
        // Records the signed-out state as well as showing the message.
        if (signedOut(error)) _state.update { it.copy(unavailable = Unavailable.SignedOut) }
        val reason = when {
            error is OnlineServicesDisabledException -> "Online features are off. Turn them on under Privacy in Gala Client settings."
            signedOut(error) -> "$fallback. Couldn't sign in to Gala Client."
            error is ClientRequestException && error.response.status == HttpStatusCode.TooManyRequests -> "$fallback. Try again in a moment."
            error is ServerResponseException -> "$fallback. The Gala Client servers are having trouble."
            else -> "$fallback. Check your connection to Gala Client."
        }
        // A failure to show the notification is swallowed so it can't escape the coroutine.
        runCatching { Notifications.error("Gala Client", reason) }
    }

    private fun notify(message: String) {
        runCatching { Notifications.info("Gala Client", message) }
    }

    /**
     * Only the first Discord entry is used.
     */
    fun List<LinkedAccountInfo>.discord(): LinkedAccountInfo? = firstOrNull { it.provider == PROVIDER }

    /** The username when it isn't blank, otherwise the provider's user id. */
    fun LinkedAccountInfo.label(): String = username?.takeIf { it.isNotBlank() } ?: providerUserId

    /** Whether the game window has focus; a failure to ask counts as focused. */
    private fun windowFocused(): Boolean =
        runCatching { Minecraft.getInstance().isWindowActive }.getOrDefault(true)

    private const val PROVIDER = "discord"
    private const val POLL_MS = 3_000L
    private const val POLL_TICK_MS = 250L
    private const val WAIT_MS = 180_000L
    private const val DISCORD_INVITE = "https://invite.example/server"
    private val LOGGER: Logger = LogManager.getLogger()
}
