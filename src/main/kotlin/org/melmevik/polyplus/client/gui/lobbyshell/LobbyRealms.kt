/*
 * Holds the Lobby's Realms list as Compose state and decides when it may be fetched again. refresh
 * checks visibility, refusals, backoff and a one-minute cache before it launches refreshRealms on
 * the IO dispatcher with a generation ticket. finish applies a result only while that ticket is
 * still current and the player is unchanged. onAccountSwitched bumps the generation, cancels the
 * running job and forces a new fetch, so late results for the old account are dropped. Failures
 * set a user-facing problem, and busy or other errors also set a retry time that unforced
 * refreshes respect.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.cosmetics.MojangAuth
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID

/** Live Realms fetch for Lobby: signed-in accounts only, with a short shared cache. */
object LobbyRealms {
    private const val CACHE_MILLIS = 60_000L
    private const val BUSY_BACKOFF_MILLIS = 30_000L
    private const val FAILURE_BACKOFF_MILLIS = 10_000L
    private const val BUSY = 429
    private const val UNAUTHORIZED = 401
    private const val FORBIDDEN = 403
    private const val JWT_DOTS = 2

    var realms: List<RealmEntry> by mutableStateOf(emptyList()); private set
    var invites by mutableIntStateOf(0); private set
    var loading by mutableStateOf(false); private set
    var loaded by mutableStateOf(false); private set
    /** Message for the last failed fetch, or null when the last fetch succeeded. */
    var problem: String? by mutableStateOf(null); private set
    var refusedSignIn by mutableStateOf(false); private set
    var collapsed: Boolean by mutableStateOf(PolyPlusRecentServers.realmsCollapsed()); private set

    private var job: Job? = null
    /**
     * Incremented for every launched fetch and on account switch; finish ignores any result whose
     * ticket no longer matches.
     */
    private var generation = 0
    private var fetchedFor: UUID? = null
    private var fetchedAt = 0L
    private var retryAt = 0L
    /**
     * Account that got a 401 or 403; refresh skips it unless forced, until a successful fetch or
     * an account switch clears it.
     */
    private var refused: UUID? = null

    val visible: Boolean
        get() = PolyPlusMainMenuConfig.realmsSupported() &&
            !PolyPlusMainMenuConfig.hideMainMenuRealms &&
            signedIn()

    fun available(): Boolean = visible
    fun shown(): Boolean = visible
    fun find(id: Long): RealmEntry? = realms.firstOrNull { it.id == id }

    fun toggleCollapsed() {
        collapsed = !collapsed
        PolyPlusRecentServers.setRealmsCollapsed(collapsed)
    }

    fun refresh(force: Boolean = false) {
        val account = account()
        // A different player since the last fetch wipes the shown data and any backoff, so one
        // account's realms never show under another.
        if (account != fetchedFor) {
            clear()
            retryAt = 0L
        }
        if (!visible) {
            clear()
            return
        }
        if (refused == account && !force) return
        val now = System.currentTimeMillis()
        // An active job blocks even forced refreshes. Example: a 429 at time t sets retryAt to
        // t+30000, so unforced calls before then return here.
        if (job?.isActive == true || (!force && now < retryAt)) return
        // Example: after a success at fetchedAt=1000, unforced refreshes do nothing until 61000.
        if (!force && loaded && now - fetchedAt < CACHE_MILLIS) return

        generation++
        val ticket = generation
        loading = true
        job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) { refreshRealms(account, ticket) }
    }

    fun onAccountSwitched() {
        ClientPlatform.runOnMain {
            generation++
            job?.cancel()
            job = null
            loading = false
            refused = null
            retryAt = 0L
            clear()
            resetVanillaRealms()
            refresh(force = true)
        }
    }

    /** Fetches [account]'s realms off the main thread and hands the outcome to [finish] on it. */
    private fun refreshRealms(account: UUID?, ticket: Int) {
        val result = runCatching { fetchRealms(account ?: error("No player is signed in")) }
        ClientPlatform.runOnMain { finish(ticket, account, result) }
    }

    internal fun finish(ticket: Int, account: UUID?, result: Result<RealmsFetch>) {
        // A newer fetch or an account switch superseded this one, and the loading flag now belongs
        // to that newer job.
        if (ticket != generation) return
        loading = false
        // If the player changed during the fetch, nothing is stored, not even fetchedFor.
        if (account != account()) return
        val now = System.currentTimeMillis()
        fetchedFor = account
        result.onSuccess { fetched ->
            realms = fetched.realms
            invites = fetched.invites
            problem = null
            refusedSignIn = false
            refused = null
            loaded = true
            fetchedAt = now
            // Keeps saved pins' names in step with the realms' current names, matched by id.
            fetched.realms.forEach { PolyPlusRecentServers.renameRealmPin(it.id, it.name) }
        }
        result.exceptionOrNull()?.let { error ->
            when (val status = (error as? RealmsFailure)?.status ?: 0) {
                UNAUTHORIZED, FORBIDDEN -> {
                    refused = account
                    realms = emptyList()
                    invites = 0
                    refusedSignIn = true
                    problem = "Realms didn't accept this account"
                    LOBBY_LOGGER.info("Realms refused the current account ({})", status)
                }
                BUSY -> {
                    retryAt = now + BUSY_BACKOFF_MILLIS
                    problem = "Realms is busy, try again soon"
                }
                else -> {
                    retryAt = now + FAILURE_BACKOFF_MILLIS
                    problem = "Couldn't load realms"
                    LOBBY_LOGGER.warn("Unable to list realms", error.cause ?: error)
                }
            }
        }
    }

    fun play(realm: RealmEntry, parent: Screen) = playRealm(realm.handle, parent)

    private fun clear() {
        realms = emptyList()
        invites = 0
        problem = null
        refusedSignIn = false
        loaded = false
        fetchedAt = 0L
        // Records the current account so the next refresh doesn't treat it as a switch and clear
        // again.
        fetchedFor = account()
    }

    private fun account(): UUID? = ClientPlatform.localPlayerUuid()

    private fun signedIn(): Boolean =
        MojangAuth.accessToken()?.count { it == '.' }?.let { it >= JWT_DOTS } == true
}
