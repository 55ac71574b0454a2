package org.melmevik.polyplus.client.gui.replays

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.compat.replay.ReplayEntry
import org.melmevik.polyplus.compat.replay.ReplayProvider

/**
 * State of the Replays tab: the search query and the chosen provider.
 */
internal class ReplaysView {
    /** The query text. */
    var query by mutableStateOf("")
    /**
     * Null means entries from every provider are shown.
     */
    var providerId by mutableStateOf<String?>(null)

    /**
     * The provider to scope to, if the choice is still installed.
     *
     * A stale or missing id falls back to the only provider when there is exactly one, and to
     * null otherwise.
     */
    fun provider(providers: List<ReplayProvider>) = providers.firstOrNull { it.id == providerId } ?: providers.singleOrNull()

    /**
     * True when either control narrows the list. isNotBlank matches the trim below, so a query of
     * only spaces doesn't count.
     */
    val narrowed get() = query.isNotBlank() || providerId != null

    /**
     * [entries] narrowed by both controls at once: the chosen provider, and the query matched
     * against the entry's name or [ReplayEntry.world].
     */
    fun matching(entries: List<ReplayEntry>): List<ReplayEntry> {
        val needle = query.trim()
        // This filters on the stored id, not on the fallback from provider(). An entry without a
        // world matches only an empty query.
        return entries.filter { entry ->
            (providerId == null || entry.provider.id == providerId) &&
                (
                    needle.isEmpty() ||
                        entry.name.contains(needle, ignoreCase = true) ||
                        entry.world?.contains(needle, ignoreCase = true) == true
                )
        }
    }
}
