package org.melmevik.polyplus.client.gui.replays

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.lobbyshell.relativeDayText
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayEntry
import org.melmevik.polyplus.compat.replay.ReplayProvider
import org.melmevik.polyplus.compat.replay.ReplayProviders

private const val SECONDS_IN_MINUTE = 60L

private const val SECONDS_IN_HOUR = 60L * SECONDS_IN_MINUTE

private const val MILLIS_IN_SECOND = 1_000L

private const val BYTES_STEP = 1024.0

private const val MAX_ICONS = 48

private const val ICON_MAX_WIDTH = 640

private const val ICON_MAX_HEIGHT = 360

private const val RGBA = 4

/** Separator between the parts of a replay's summary line. */
internal const val REPLAY_SEPARATOR = " \u00b7 "

private val SIZE_UNITS = listOf("B", "KB", "MB", "GB", "TB")

private val FULL_DATE = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)

/**
 * The bitmap to paint [entry]'s thumbnail with, or null to fall back to the placeholder.
 *
 * Requesting the icon is a side effect, so it happens from an effect rather than the
 * composition body. The effect is keyed by the file and its timestamp, so a changed recording
 * is requested again even if the path stays the same.
 */
@Composable
internal fun rememberReplayIcon(entry: ReplayEntry): ImageBitmap? {
    val icon = ReplayLibrary.icon(entry)
    // Keying on icon == null restarts the effect when a shown icon goes missing, so it is
    // requested again; while an icon is present the effect does nothing.
    LaunchedEffect(entry.path, entry.modified, icon == null) {
        if (icon == null) ReplayLibrary.requestIcon(entry)
    }
    return icon
}

/**
 * Averages [source] down to fit within [ICON_MAX_WIDTH] x [ICON_MAX_HEIGHT], keeping the aspect
 * ratio. Bitmaps that already fit are returned unchanged.
 */
internal fun downscaled(source: PolyBitmap): PolyBitmap {
    // For example, 1280x720 gives min(0.5, 0.5) = 0.5, so the result is 640x360 and each output
    // pixel averages a 2x2 block.
    val scale = min(ICON_MAX_WIDTH.toFloat() / source.width, ICON_MAX_HEIGHT.toFloat() / source.height)
    if (scale >= 1f) return source

    // Very thin images would otherwise round a side to zero. For example, 10000x1 gives scale
    // 0.064, so the height rounds to 0 and is raised to 1.
    val newWidth = (source.width * scale).toInt().coerceAtLeast(1)
    val newHeight = (source.height * scale).toInt().coerceAtLeast(1)
    val src = source.pixels
    val out = ByteArray(newWidth * newHeight * RGBA)
    val sums = IntArray(RGBA)

    for (y in 0 until newHeight) {
        val y0 = y * source.height / newHeight
        // maxOf keeps every sampled block at least one source row tall, so count is never zero and
        // the division below is always defined.
        val y1 = maxOf(y0 + 1, (y + 1) * source.height / newHeight)
        for (x in 0 until newWidth) {
            val x0 = x * source.width / newWidth
            val x1 = maxOf(x0 + 1, (x + 1) * source.width / newWidth)
            sums.fill(0)
            for (sy in y0 until y1) {
                var i = (sy * source.width + x0) * RGBA
                for (sx in x0 until x1) {
                    // Kotlin bytes are signed, so masking with 0xFF turns a stored 200 back into
                    // 200 instead of -56 before summing.
                    for (c in 0 until RGBA) sums[c] += src[i + c].toInt() and 0xFF
                    i += RGBA
                }
            }
            val count = (y1 - y0) * (x1 - x0)
            val o = (y * newWidth + x) * RGBA
            // Integer division truncates, so each average rounds down.
            for (c in 0 until RGBA) out[o + c] = (sums[c] / count).toByte()
        }
    }

    return PolyBitmap(newWidth, newHeight, out)
}

/**
 * Opens [entry] through its provider, if it can be opened. Any error is swallowed so it
 * does not reach the caller.
 */
internal fun watchSafely(entry: ReplayEntry) = with(entry) {
    if (playable) {
        // Entries that aren't playable are ignored, and failures from the provider are discarded.
        runCatching { provider.watch(this) }
    }
}

/** Opens [provider]'s recordings folder, without letting a desktop error reach the caller. */
internal fun openFolderSafely(provider: ReplayProvider) {
    runCatching { provider.openFolder() }
}

/** Opens [provider]'s own file browser, without letting a desktop error reach the caller. */
internal fun openBrowserSafely(provider: ReplayProvider) {
    runCatching { provider.openNativeBrowser() }
}

/**
 * The recording's length as `m:ss` or `h:mm:ss`, or null when no positive duration is known.
 */
internal val ReplayEntry.lengthText: String?
    get() {
        // A zero or negative duration counts as unknown.
        val millis = durationMillis?.takeIf { it > 0 } ?: return null
        val totalSeconds = millis / MILLIS_IN_SECOND
        val hours = totalSeconds / SECONDS_IN_HOUR
        // For example, 3_725_000 ms is 3725 s, which gives "1:02:05"; leftover milliseconds are
        // dropped.
        val minutes = totalSeconds % SECONDS_IN_HOUR / SECONDS_IN_MINUTE
        val seconds = totalSeconds % SECONDS_IN_MINUTE
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
    }

/**
 * The day the recording was last modified, relative to today, with its first letter capitalised.
 */
internal val ReplayEntry.dateText: String
    get() = relativeDayText(modified)
        ?.replaceFirstChar { it.uppercaseChar() }
        // A recording whose date could not be read still gets a line of its own.
        ?: "Unknown date"

/**
 * The full date and time of [dateText], formatted for the system locale and time zone, or
 * "Unknown" when it can't be determined.
 */
internal val ReplayEntry.fullDateText: String
    get() {
        // A zero or negative timestamp is treated as unreadable rather than shown as the epoch.
        if (modified <= 0) return "Unknown"

        return runCatching {
            FULL_DATE.format(Instant.ofEpochMilli(modified).atZone(ZoneId.systemDefault()))
        }.getOrDefault("Unknown")
    }

/** How large the file is, the way a file browser would say it. */
internal val ReplayEntry.sizeText: String
    get() {
        var bytes = size.coerceAtLeast(0).toDouble()
        var unit = 0
        // Scaling stops at TB, so larger files show a big TB figure. For example, 1_572_864 bytes
        // gives "1.5 MB".
        while (bytes >= BYTES_STEP && unit < SIZE_UNITS.lastIndex) {
            bytes /= BYTES_STEP
            unit++
        }
        // Plain bytes are shown as a whole number. Other units use Locale.ROOT, so the decimal
        // mark is always ".".
        return when (unit) {
            0 -> "${bytes.toLong()} ${SIZE_UNITS[unit]}"
            else -> "%.1f %s".format(Locale.ROOT, bytes, SIZE_UNITS[unit])
        }
    }

/**
 * Length and date together, joined by a separator: every field that is present joins,
 * and every absent one disappears.
 */
internal val ReplayEntry.summaryText: String
    get() = listOfNotNull(lengthText, dateText).joinToString(REPLAY_SEPARATOR)

/**
 * Why the entry can't be opened: its warning if it has a non-blank one, otherwise a generic line.
 */
internal val ReplayEntry.problem: String get() = warning?.takeIf(String::isNotBlank) ?: "Can't be opened"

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
