package org.melmevik.polyplus.client.social

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus

/**
 * The local player's account status ([PlayerStatus]). Read it via [status]; set a new one
 * with [set], which updates locally right away and saves to the server in the background.
 */
object PlayerStatusRepository {
    private val LOGGER = LogManager.getLogger()

    // Serializes loads and saves of the status.
    private val lock = Mutex()

    /**
     * Shows Online until a load or set replaces it.
     */
    private val _status = MutableStateFlow(PlayerStatus.Online)
    val status = _status.asStateFlow()

    // While a status save is pending, this is the status we asked for; [load] doesn't overwrite the
    // status while it is set.
    @Volatile
    private var requested: PlayerStatus? = null

    /** Reload the status from the server and apply it. */
    fun refresh(): Job = PolyPlusClient.SCOPE.launch {
        // Holding the lock keeps a load from running between a save and its clearing of requested.
        lock.withLock { load() }
    }

    /**
     * Set the status to [status]. Updates [status] right away and saves it in the background.
     * A no-op when it's already the current status.
     */
    fun set(status: PlayerStatus) {
        if (status == _status.value) return
        _status.value = status
        // Each set launches a save, but the save sends whatever is newest when it takes the lock.
        // For example, set(A) then set(B) quickly: the first job saves B and clears requested, and
        // the second finds null and returns.
        requested = status
        PolyPlusClient.SCOPE.launch {
            lock.withLock {
                val target = requested ?: return@withLock
                AccountApi.setStatus(target).onFailure {
                    LOGGER.warn("Failed to save account status", it)
                }
                // Cleared even when the save failed. It is kept if a newer set arrived during the
                // save, so that set's job saves it.
                if (requested == target) requested = null
            }
        }
    }

    private suspend fun load() {
        AccountApi.status().onSuccess {
            // Skip Unknown, and don't overwrite a change the user made while this load was running.
            if (it != PlayerStatus.Unknown && requested == null) {
                _status.value = it
            }
        }.onFailure {
            LOGGER.warn("Failed to load account status", it)
        }
    }
}
