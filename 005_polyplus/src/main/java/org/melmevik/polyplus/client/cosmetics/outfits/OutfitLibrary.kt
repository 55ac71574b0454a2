/*
 * Keeps the player's outfit list, active outfit, load status, limit and busy flag as Compose state
 * with private setters, so the UI recomposes when this object changes them. refreshIfNeeded
 * decides whether a reload is due and then calls SkinLibrary.recordInBackground whether or not a
 * refresh ran. refresh funnels concurrent callers onto one shared async job in the client scope.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.Pair
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object OutfitLibrary {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")
    private val requestLock = Mutex()

    private val adopting = AtomicBoolean(false)
    private val adoptionAttempts = ConcurrentHashMap<Pair<UUID, Int>, Long>()

    // How long a given (player, outfit id) is left alone after an adoption attempt before trying again.
    private const val ADOPTION_RETRY_MS = 10 * 60_000L

    var outfits: List<OutfitInfo> by mutableStateOf(emptyList())
        private set

    var activeOutfitId: Int? by mutableStateOf(null)
        private set

    var state: LibraryState by mutableStateOf(LibraryState.Idle)
        private set

    var limit: Int by mutableIntStateOf(128)
        private set

    // True while an outfit operation is in flight.
    var busy: Boolean by mutableStateOf(false)
        private set

    @Volatile
    private var applying = false

    // Who `outfits` currently reflects, or null if nothing has been loaded yet.
    // `refreshIfNeeded` treats a mismatch against the current player as "stale, reload".
    @Volatile
    private var loadedFor: UUID? = null

    // The in-flight refresh, shared by every caller that asks for one while it runs.
    @Volatile
    private var refreshJob: Deferred<Result<Unit>>? = null

    suspend fun refreshIfNeeded(reload: Boolean = false) {
        // A null loadedFor never counts as stale, since nothing loaded yet is caught by the Idle
        // check instead; data loaded for player A while player B is now local gives stale true.
        val stale = loadedFor != null && loadedFor != ClientPlatform.localPlayerUuid()
        if (reload || stale || state is LibraryState.Idle || state is LibraryState.Unavailable) {
            refresh()
        }
        SkinLibrary.recordInBackground()
    }

    /**
     * Awaits the refresh already in flight, or starts a new one if none is active.
     */
    suspend fun refresh(): Result<Unit> {
        // Locking the object stops two callers from both finding no active job and launching two
        // refreshes; a finished job is replaced by a fresh one.
        val job = synchronized(this) {
            refreshJob?.takeIf { it.isActive }
                ?: PolyPlusClient.SCOPE.async { refreshTask() }.also { refreshJob = it }
        }
        // Every caller gets the same Result; cancelling one awaiter leaves the job running in the
        // client scope.
        return job.await()
    }

}
