package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.minecraft.resources.Identifier
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The signed-in player's library of recorded skins, with the shared caches and observable state
 * that drive skin loading.
 */
object SkinLibrary {
    internal val LOGGER: Logger = LogManager.getLogger("polyplus/skins")

    /** The 64 KB cap on a stored skin. */
    private const val MAX_SKIN_BYTES = 64 * 1024

    /** The largest image download accepted (1 MiB). */
    private const val MAX_DOWNLOAD_BYTES = 1024 * 1024L

    /** The longest a skin download may take. */
    private const val DOWNLOAD_TIMEOUT_MS = 60_000L

    /** How often the skin state is re-recorded at most. */
    private const val RECORD_INTERVAL_MS = 30_000L

    private const val NOT_A_SKIN = "That image isn't a Minecraft skin."
    const val TOO_LARGE = "That skin file is too large. Skins can be at most 64 KB."
    /**
     * 64 * 1024 = 65,536 bytes, matching the limit stated in TOO_LARGE.
     */
    const val MAX_FILE_BYTES = 64 * 1024L
    private const val BITMAP_RETRY_MS = 60_000L
    /**
     * 600,000 ms, or 10 minutes.
     */
    private const val RECORD_FAILURE_BACKOFF_MS = 600_000L
    private const val DOWNLOAD_FAILED = "Couldn't download that image."
    /**
     * 1 to 16 ASCII letters, digits or underscores, anchored to the whole string.
     */
    private val USERNAME_PATTERN = Regex("^[A-Za-z0-9_]{1,16}$")
    /**
     * 32 to 64 lowercase hex characters only.
     */
    private val HASH_PATTERN = Regex("^[0-9a-f]{32,64}$")
    /**
     * The standard 8-byte PNG file signature.
     */
    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    /** Rectangle copies used when converting legacy 64x32 skins. */
    private val LEGACY_LIMB_COPIES = listOf(
        intArrayOf(24, 48, 20, 52, 4, 16, 8, 20),
        intArrayOf(28, 48, 24, 52, 8, 16, 12, 20),
        intArrayOf(20, 52, 16, 64, 8, 20, 12, 32),
        intArrayOf(24, 52, 20, 64, 4, 20, 8, 32),
        intArrayOf(28, 52, 24, 64, 0, 20, 4, 32),
        intArrayOf(32, 52, 28, 64, 12, 20, 16, 32),
        intArrayOf(40, 48, 36, 52, 44, 16, 48, 20),
        intArrayOf(44, 48, 40, 52, 48, 16, 52, 20),
        intArrayOf(36, 52, 32, 64, 48, 20, 52, 32),
        intArrayOf(40, 52, 36, 64, 44, 20, 48, 32),
        intArrayOf(44, 52, 40, 64, 40, 20, 44, 32),
        intArrayOf(48, 52, 44, 64, 52, 20, 56, 32),
    )

    private val requestLock = Mutex()
    internal val recordLock = Mutex()
    private val recordJobLock = Mutex()

    /** Disk cache for downloaded skin images. */
    internal val cacheDir = File("Gala Client/skins")

    /** Decoded skin bitmaps held in memory. */
    internal val bitmaps = ConcurrentHashMap<String, ImageBitmap>()

    /** Skins with a download or disk-read in flight, so they aren't fetched twice. */
    internal val loading = ConcurrentHashMap.newKeySet<String>()

    /** Hash → failure time. */
    internal val failed = ConcurrentHashMap<String, Long>()

    /** Resolved texture [Identifier]s. */
    internal val textures = ConcurrentHashMap<String, Identifier>()

    /** Texture uploads in flight. */
    internal val textureLoading = ConcurrentHashMap.newKeySet<String>()

    /** Hash → upload-failure time. */
    internal val textureFailed = ConcurrentHashMap<String, Long>()

    /** The local player the library last loaded for. */
    private val signedInFor = AtomicReference<UUID?>(null)

    var skins by mutableStateOf<List<PlayerSkinInfo>>(emptyList())
        private set

    var state by mutableStateOf<LibraryState>(LibraryState.Idle)
        private set

    /** Max skins you can hold. */
    var limit by mutableIntStateOf(128)
        private set

    /** A mutation is in flight. */
    var busy by mutableStateOf(false)
        private set

    /**
     * The hash is paired with its player so it is never read as another account's worn skin.
     */
    private var wornHash: Pair<UUID, String>? by mutableStateOf<Pair<UUID, String>?>(null)

    @Volatile
    private var loadedFor: UUID? = null

    var bitmapVersion by mutableIntStateOf(0); internal set

    var textureVersion by mutableIntStateOf(0); internal set

    /** The in-flight skin record job. */
    @Volatile
    private var recordJob: Deferred<Result<PlayerSkinInfo>>? = null

    /** Whether [recordJob] was started in the background. */
    @Volatile
    private var recordJobBackground = false

    /** One refresh at a time: a concurrent call joins the in-flight job. */
    @Volatile
    private var refreshJob: Deferred<Result<Unit>>? = null

    /** Record failures, keyed by player and skin. */
    private val recordFailures = ConcurrentHashMap<Pair<UUID, String>, RecordFailure>()

    /** The player last recorded, and when. */
    @Volatile
    private var lastRecordOwner: UUID? = null

    @Volatile
    private var lastRecordAt = 0L

    suspend fun refreshIfNeeded() {
        val signedInFor = loadedFor
        // Only a known previous player can count as a change; a null loadedFor falls through to
        // the state check.
        val accountChanged = signedInFor != null && signedInFor != ClientPlatform.localPlayerUuid()
        if (accountChanged || state is LibraryState.Idle || state is LibraryState.Unavailable) {
            refresh()
        } else {
            // Already loaded: just re-snapshot the skin so a change made elsewhere appears.
            recordInBackground()
        }
    }

    /**
     * (Re)fetches the skin list on [PolyPlusClient.SCOPE] — awaited by callers via [Deferred.await]
     * — and records this account's active skin in the background. A concurrent call joins the
     * in-flight fetch rather than issuing a second list request.
     */
    suspend fun refresh(): Result<Unit> {
        // The lock makes check-and-start atomic, so two callers can't both see no active job and
        // launch two list requests.
        val running = synchronized(this) {
            refreshJob?.takeIf { it.isActive } ?: PolyPlusClient.SCOPE.async {
                runCatching {
                    // Thrown inside runCatching, so it becomes a failed result and leaves state
                    // unchanged.
                    val player = ClientPlatform.localPlayerUuid() ?: error("Not in a world")
                    state = LibraryState.Loading
                    // requestLock keeps this list request from overlapping other requests made
                    // under the same lock.
                    val result = requestLock.withLock { GalaMetadataClient.list() }
                    // The account changed during the request, so the response is dropped rather
                    // than shown for the wrong player; the result still counts as success.
                    if (player != ClientPlatform.localPlayerUuid()) return@runCatching
                    val response = result.getOrElse {
                        // On failure, the loaded player, skins and worn hash are cleared together
                        // so no stale library stays visible.
                        signedInFor.set(null)
                        skins = emptyList()
                        wornHash = null
                        // Unavailable is kept apart from Failed and isn't logged; refreshIfNeeded
                        // retries from Unavailable but not from Failed.
                        if (it.isUnavailable) {
                            state = LibraryState.Unavailable
                            return@runCatching
                        }
                        state = LibraryState.Failed(it.userMessage)
                        LOGGER.warn("Could not list Gala skins: ${it.userMessage}")
                        return@runCatching
                    }
                    signedInFor.set(player)
                    skins = response.data
                    // Without a total, the limit never falls below the current count: 150 skins
                    // gives 150, and 20 gives 128.
                    limit = response.total ?: maxOf(response.data.size, 128)
                    wornHash = response.data.find { it.active }
                        ?.let { player to it.hash }
                    state = LibraryState.Ready
                    recordInBackground(force = true)
                }
            }.also { refreshJob = it }
        }
        // Callers that joined an in-flight job also await it here and receive its result.
        val result = running.await()
        // This runs after every refresh, including joined and failed ones, besides the forced
        // record after a successful list.
        recordInBackground()
        return result
    }
}
