package org.melmevik.polyplus.client.gui.replays

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayEntry
import org.melmevik.polyplus.compat.replay.ReplayProvider
import org.melmevik.polyplus.compat.replay.ReplayProviders

/**
 * Process-wide, in-memory snapshot of the replay files listed by the
 * [org.melmevik.polyplus.compat.replay.ReplayProviders] that are currently available.
 *
 * Listing and icon decoding both run on the IO dispatcher. Results land in Compose-friendly
 * snapshot state that the page observes.
 */
object ReplayLibrary {
    private val icons = mutableStateMapOf<String, ImageBitmap>()
    // Access-ordered, so the first key is always the least recently used icon.
    private val iconOrder = LinkedHashMap<String, Unit>(48, 0.75f, true)
    private val pendingIcons = HashSet<String>()
    private val missingIcons = HashSet<String>()
    private var job: Job? = null

    var entries: List<ReplayEntry> by mutableStateOf(emptyList())
        private set

    var loading: Boolean by mutableStateOf(false)
        private set

    // Kept separate from `entries`: an empty list is only meaningful once this is true.
    var loaded: Boolean by mutableStateOf(false)
        private set

    // Whether any provider threw while listing.
    var failed: Boolean by mutableStateOf(false)
        private set

    /** The enabled providers. Empty means there is no listable replay store at all. */
    val providers: List<ReplayProvider>
        get() = ReplayProviders.available

    /** Whether a listable source exists. */
    val enabled: Boolean
        get() = providers.isNotEmpty()

    /** Rescans every available provider into [entries]. A no-op while a scan is already running. */
    fun reload() {
        val sources = providers
        if (sources.isEmpty()) {
            // No provider can list anything; there is nothing to scan.
            entries = emptyList()
            loading = false
            // Marking it loaded lets the page show an empty state instead of waiting forever.
            loaded = true
            failed = false
            return
        }
        if (job?.isActive == true) return
        loading = true
        // runCatching so one throwing provider cannot take down the scan and leave `loading` stuck true.
        job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val results = sources.map { runCatching(it::list) }
            val listed = results.flatMap { it.getOrElse { emptyList() } }.sortedByDescending { it.modified }
            // Drop cached icons for anything that is gone, or the cache would only ever grow.
            val keep = listed.mapTo(HashSet(), ::keyOf)
            ClientPlatform.runOnMain {
                icons.keys.retainAll(keep)
                iconOrder.keys.retainAll(keep)
                // Failed keys for replays that are still listed survive a reload, so those icons
                // are not retried.
                missingIcons.retainAll(keep)
                entries = listed
                // Entries from the providers that succeeded are still published, so the list can
                // be partial while this is true.
                failed = results.any { it.isFailure }
                loading = false
                loaded = true
            }
        }
    }

    /** The cached icon for [entry], or null -- callers show a placeholder and queue the decode. */
    fun icon(entry: ReplayEntry): ImageBitmap? {
        val key = keyOf(entry)
        val bitmap = icons[key]
        // Only a cache hit promotes recency.
        if (bitmap != null) iconOrder[key]
        return bitmap
    }

    /** Decodes [entry]'s icon on the IO dispatcher and caches the result. Duplicate requests are ignored. */
    fun requestIcon(entry: ReplayEntry) {
        val key = keyOf(entry)
        // A failed decode is never retried while the entry's path and modified time stay the same.
        // The pendingIcons.add call also blocks a second launch while one is in flight.
        if (icons.containsKey(key) || key in missingIcons || !pendingIcons.add(key)) return
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val bitmap = runCatching {
                val bytes = entry.readIcon() ?: return@runCatching null
                // Missing bytes, undecodable data and any thrown error all collapse to null.
                val bitmap = PolyBitmap.decode(bytes) ?: return@runCatching null
                // A null from downscaled is cached as missing, the same as undecodable data.
                downscaled(bitmap)?.asComposeImageBitmap()
            }.getOrNull()
            ClientPlatform.runOnMain {
                pendingIcons.remove(key)
                if (bitmap == null) {
                    missingIcons.add(key)
                    return@runOnMain
                }
                icons[key] = bitmap
                // Writing the key moves it to the tail, so a just-decoded icon is the last to be
                // evicted.
                iconOrder[key] = Unit
                // Evict least recently used icons beyond the cache limit.
                while (iconOrder.size > 48) {
                    val eldest = iconOrder.keys.first()
                    iconOrder.remove(eldest)
                    icons.remove(eldest)
                }
            }
        }
    }

    /**
     * The listed entry at exactly [path], or null when [path] is null or no listed entry has it.
     * Identity here is the path alone.
     */
    fun find(path: Path?): ReplayEntry? {
        path ?: return null
        // Entries are sorted newest first, so if several providers list the same path, the most
        // recently modified one wins.
        return entries.firstOrNull { it.path == path }
    }

    /**
     * The modified time is part of the key, so a rewritten file at the same path gets a new key
     * and its icon is decoded again.
     */
    private fun keyOf(entry: ReplayEntry) = "${entry.path}|${entry.modified}"
}
