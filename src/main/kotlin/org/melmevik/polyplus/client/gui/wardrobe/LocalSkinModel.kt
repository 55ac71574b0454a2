/*
 * Keeps whether the local skin is slim as Compose state, counting watchers so that a single
 * background loop polls the client on the main thread every 250 ms while anyone watches.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Whether the local player's skin uses the slim model; polled every [POLL_MS] while anyone watches.
 */
internal object LocalSkinModel {
    private var current by mutableStateOf<Boolean?>(null)
    /**
     * Counts watch calls minus unwatch calls; the synchronized methods guard it with the object's
     * monitor.
     */
    private var watchers = 0

    @Volatile
    private var poller: Job? = null

    /** the polled value while watched, otherwise read from the client on the main thread. */
    val slim: Boolean
        get() = current ?: ClientPlatform.runOnMainSync { ClientPlatform.localSkinSlim() }

    @Synchronized
    fun watch() {
        watchers++
        if (poller != null) return
        poller = PolyPlusClient.SCOPE.launch {
            while (true) {
                try {
                    ClientPlatform.runOnMainSync { refresh() }
                } catch (_: Throwable) {
                    // a failed poll is skipped; the next one retries
                }
                delay(POLL_MS)
            }
        }
    }

    @Synchronized
    fun unwatch() {
        if (--watchers > 0) return
        // Clamps the count so that an unmatched unwatch cannot leave it negative.
        watchers = 0
        poller?.cancel()
        poller = null
        // Clears the cached value on the main thread only if no new poller started meanwhile, so
        // slim falls back to a direct read.
        ClientPlatform.runOnMain { if (poller == null) current = null }
    }

    internal fun refresh() {
        if (poller == null) return
        val now = ClientPlatform.localSkinSlim()
        if (current != now) current = now
    }

    private const val POLL_MS = 250L
}
