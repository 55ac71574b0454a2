package org.melmevik.polyplus.client.social

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus

/**
 * In-memory cache of the local account's presence status, exposed as a `StateFlow`.
 */
@Suppress("LoggingSimilarMessage")
object PlayerStatusRepository {
    private val LOGGER: Logger = LogManager.getLogger()
    private val lock = Mutex()

    private val _status = MutableStateFlow(PlayerStatus.Online)
    val status: StateFlow<PlayerStatus> = _status.asStateFlow()

    /**
     * If a set request is pending, the status we're moving toward. A concurrent [load]
     * must not overwrite the new selection with the outgoing one; cleared when the request is sent.
     */
    @Volatile
    private var requested: PlayerStatus? = null

    /**
     * Reload the local account's presence status from the API.
     */
    fun refresh(): Job = PolyPlusClient.SCOPE.launch {
        // Holding the lock keeps a reload from running while a set request is in flight.
        lock.withLock { load() }
    }

    /**
     * Apply [status] optimistically, then send it. Only the latest request is ever sent: rapid
     * selections collapse to the final one, and the server must never see them out of order. On
     * failure the local status is reloaded so it can't silently diverge.
     */
    fun set(status: PlayerStatus) {
        // Reselecting the current status sends no request.
        if (status == _status.value) return
        _status.value = status
        requested = status
        PolyPlusClient.SCOPE.launch {
            lock.withLock {
                // Several launches may queue on the lock, but the first to get it takes the newest
                // value and clears it, so the rest find null and send nothing.
                val target = requested ?: return@withLock
                requested = null

                AccountApi.setStatus(target)
                    .onSuccess {
                        // Only confirm when no newer selection is pending; otherwise the queued
                        // request decides the final status.
                        if (requested == null) _status.value = target
                    }
                    .onFailure {
                        LOGGER.error("Failed to set status to $target", it)
                        SocialErrors.emit("Couldn't change your status", it)
                        load()
                    }
            }
        }
    }

    private suspend fun load() {
        AccountApi.status()
            .onSuccess {
                // Unknown is ignored, and a pending selection wins over the server's older value.
                if (it != PlayerStatus.Unknown && requested == null) _status.value = it
            }
            .onFailure { LOGGER.warn("Failed to load account status", it) }
    }
}
