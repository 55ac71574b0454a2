/*
 * Holds the signed-in player's outfit library as Compose state (outfits, active outfit id, load
 * state, limit, busy flag) and reloads it through a job on the shared client coroutine scope.
 * refreshIfNeeded decides whether to reload, then records skins in the background. refresh funnels
 * overlapping callers into one in-flight job, so they await the same result.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
    internal val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")

    internal val requestLock = Mutex()

    private val adopting = AtomicBoolean(false)

    var outfits by mutableStateOf(emptyList<OutfitInfo>())
        private set

    var activeOutfitId by mutableStateOf<Int?>(null)
        private set

    /**
     * Keyed by a player UUID paired with an Int; ADOPTION_RETRY_MS works out to 10 × 60,000 =
     * 600,000 ms, ten minutes.
     */
    private val adoptionAttempts = ConcurrentHashMap<Pair<UUID, Int>, Long>()
    private const val ADOPTION_RETRY_MS = 10 * 60_000L

    var state by mutableStateOf<LibraryState>(LibraryState.Idle)
        private set

    var limit by mutableIntStateOf(128)
        private set

    var busy by mutableStateOf(false)
        private set

    @Volatile
    private var applying = false

    @Volatile
    private var loadedFor: UUID? = null

    @Volatile
    private var refreshJob: Deferred<Result<Unit>>? = null

    suspend fun refreshIfNeeded(reload: Boolean = false) {
        // The library was loaded for a different player than the one now signed in
        val ownerChanged = loadedFor != null && loadedFor != ClientPlatform.localPlayerUuid()
        // When loadedFor is still null, ownerChanged is false, so a first load depends on the Idle
        // or Unavailable check.
        if (reload || ownerChanged || state is LibraryState.Idle || state is LibraryState.Unavailable) {
            refresh()
        }
        SkinLibrary.recordInBackground()
    }

    // Joins a refresh that is still running instead of starting a second one
    suspend fun refresh(): Result<Unit> {
        // Locking the object makes the check and the launch one step, so two callers cannot both
        // see no active job and start two refreshes; a finished job is replaced.
        val job = synchronized(this) {
            val existing = refreshJob
            if (existing != null && existing.isActive) existing
            else PolyPlusClient.SCOPE.async { refreshOutfitsJob() }.also { refreshJob = it }
        }
        // Awaiting outside the lock keeps other callers from blocking on it while the refresh
        // runs.
        return job.await()
    }
}
