package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 1)
object OutfitLibrary {
    /** Serializes outfit requests. */
    private val requestLock = Mutex()

    /** True while an outfit is being equipped. */
    @Volatile
    var applying: Boolean = false
        private set

    /**
     * Equip an outfit. Holds the request lock for the whole operation and
     * marks the library busy until it finishes.
     */
    suspend fun apply(id: Int): Result<OutfitInfo> {
        // Checked before taking the lock, so a refused call returns at once instead of queuing
        // behind a running apply.
        if (!OutfitApi.allowed()) return unavailable()
        return requestLock.withLock {
            setBusy(true)
            applying = true
            try {
                applyLocked(id)
            } finally {
                // Runs on failure or cancellation too, so neither flag stays set after applyLocked
                // ends.
                applying = false
                setBusy(false)
            }
        }
    }

    /** Rename an outfit. The name is trimmed and must not be blank. */
    suspend fun rename(id: Int, name: String): Result<OutfitInfo> {
        // Trimming first makes whitespace-only names fail the check; "  Red " is sent as "Red".
        val clean = name.trim()
        if (clean.isEmpty()) return Result.failure(OutfitException("Give the outfit a name."))
        return patch(id, buildJsonObject { put("name", clean) })
    }

    /** Pin or unpin an outfit: the flag is set, not toggled. */
    suspend fun setFavorite(id: Int, favorite: Boolean): Result<OutfitInfo> =
        patch(id, buildJsonObject { put("favorite", favorite) })
}
