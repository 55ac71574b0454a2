/*
 * Keeps the local account's owned Minecraft capes and its active one, read from Mojang's profile
 * API, and lets callers select or clear the active cape. Reads go through refresh, which shares
 * one Deferred among overlapping callers and skips the network within FRESH_MS of a successful
 * read. Writes go through mutate, which requestLock serializes. Both end in request, which gets
 * the access token, turns HTTP failures into user-facing messages and, on success, records the
 * owner, fetch time and Loaded state, warms textures and saves the list to disk. A 429 sets
 * backoffUntil, which rateLimited checks before every request, so all callers wait out the same
 * pause.
 */
package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.minecraft.class_2960
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

/**
 * Minecraft's own cape inventory: the account's owned capes and the active one, read and
 * changed through Mojang's profile cape API. Loads, cape textures and rate-limit backoff are
 * shared by every caller.
 */
object MojangCapeService {
    internal val LOGGER: Logger = LogManager.getLogger("polyplus/mojang-capes")

    private const val ACTIVE_CAPE_URL = "https://api.minecraftservices.com/minecraft/profile/capes/active"

    /**
     * These messages are shown to the user as they stand; ensureSuccess picks one by HTTP status
     * and by whether the request was a read.
     */
    private const val SIGNED_OUT_MESSAGE = "Sign in with a Microsoft account to choose a Minecraft cape."
    private const val EXPIRED_MESSAGE = "Your Minecraft login has expired. Restart your launcher or sign in again."
    private const val NO_JAVA_MESSAGE = "This account doesn't own Minecraft: Java Edition."
    private const val UNREACHABLE_MESSAGE = "Couldn't reach Minecraft's servers."
    private const val SERVER_ERROR_MESSAGE = "Minecraft's servers are having trouble. Try again later."
    private const val LOAD_FAILED_MESSAGE = "Couldn't load your Minecraft capes."
    private const val CHANGE_FAILED_MESSAGE = "Minecraft couldn't use that cape."
    private const val NOT_OWNED_MESSAGE = "This account doesn't own that cape."

    /** Error text Minecraft's API sends for a cape the profile doesn't own. */
    private const val NOT_OWNED_API_ERROR = "profile does not own cape"

    /** Retry interval after a failed texture download. */
    private const val TEXTURE_RETRY_MS = 60_000L

    /** Server reads newer than this are trusted without re-asking. */
    private const val FRESH_MS = 5_000L

    /** Backoff after a 429 with no usable Retry-After, doubling per consecutive 429. */
    private const val BACKOFF_BASE_MS = 15_000L

    /** Lower bound for any backoff. */
    private const val BACKOFF_MIN_MS = 1_000L

    /** Upper bound for Retry-After headers and backoff growth. */
    private const val BACKOFF_MAX_MS = 600_000L

    /** Caps the backoff doubling at BACKOFF_BASE_MS * 2^6. */
    private const val BACKOFF_MAX_STEP = 6

    /**
     * Used to turn Retry-After seconds into milliseconds and to round waits up for
     * rateLimitMessage.
     */
    private const val MS_PER_SECOND = 1_000L
    private const val SECONDS_PER_MINUTE = 60L

    /** Upper bound for a Minecraft error message shown to the user. */
    private const val MAX_ERROR_LENGTH = 160

    /** Owned-cape cache file, keyed by player UUID. */
    private const val CAPE_LIST_FILE = "capes.json"

    /** Serializes mutating calls so two selections never interleave. */
    private val requestLock = Mutex()

    /**
     * Maps each texture hash to the location handed out for it. texture returns an entry only
     * while RemoteTextures still reports its path registered, so a released texture is downloaded
     * again.
     */
    private val textures = ConcurrentHashMap<String, class_2960>()
    /**
     * Holds the hashes with a download in flight. load adds a hash before launching and removes it
     * in finally, so a hash never has two downloads running at once.
     */
    private val downloading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Holds the earliest time a failed hash may be downloaded again.
     */
    private val retryAt = ConcurrentHashMap<String, Long>()

    /**
     * Holds both the saved cape list and the downloaded cape PNGs, one file per texture hash.
     */
    internal val cacheDir: Path = CosmeticAssetCache.baseDir.toPath().resolve("mojang")

    /**
     * Stays true while mutate has a select or clear in progress. It is reset in a finally block,
     * so a failing call never leaves it set.
     */
    var busy by mutableStateOf(false)
        private set

    /** Bumped when cape textures are released. */
    var textureVersion by mutableIntStateOf(0)
        internal set

    /** Current load state of the local player's capes. */
    var state: MojangCapeState by mutableStateOf(MojangCapeState.Idle)
        internal set

    /** Whether a selection succeeded this session. */
    @Volatile
    private var changedThisSession = false

    /** Player the current capes belong to. */
    @Volatile
    internal var loadedFor: UUID? = null

    /** The in-flight fetch, so concurrent refresh callers share one request. */
    @Volatile
    private var refreshJob: Deferred<Result<List<MojangCape>>>? = null

    /** Time of the last successful fetch, gating [FRESH_MS] re-reads. */
    @Volatile
    private var fetchedAt = 0L

    /** No requests before this instant: a 429 answered with backoff. */
    @Volatile
    private var backoffUntil = 0L
    /**
     * Counts consecutive 429s. Any successful request resets it to zero, and startBackoff uses it
     * as the shift for the default backoff.
     */
    @Volatile
    private var backoffStep = 0

    /** In-memory copy of the saved cape lists, loaded once from [CAPE_LIST_FILE]. */
    private var capeListCache: MutableMap<String, List<CachedCape>>? = null

    /**
     * Incrementing this Compose int state makes its readers recompose and ask for textures again.
     */
    internal fun onTexturesReleased() {
        textureVersion++
    }

    /** Loads the capes on first use for the current account, re-fetching only when needed. */
    suspend fun refreshIfNeeded() {
        // Capes loaded for another account are stale however fresh they are. A null loadedFor is
        // not stale by itself, but then fetchedAt is 0 and the next check forces a fetch.
        val stale = loadedFor != null && loadedFor != ClientPlatform.localPlayerUuid()
        // Otherwise a loaded list stays until an explicit refresh. Unavailable retries on every
        // call, still subject to rateLimited inside refresh, and a restored list (fetchedAt 0)
        // always triggers a server read.
        if (stale || fetchedAt == 0L || state is MojangCapeState.Idle || state is MojangCapeState.Unavailable) {
            refresh()
        }
    }

    /**
     * Refetches the owned capes, coalesced: overlapping callers share one request, and reads
     * within [FRESH_MS] of the last one return without asking again.
     */
    suspend fun refresh(): Result<List<MojangCape>> {
        // The check-and-start runs under the object's monitor, so two callers can't both see no
        // active job and launch two requests. The returns inside leave refresh directly with the
        // backoff failure or the fresh list.
        val job = synchronized(this) {
            rateLimited()?.let { return it }
            freshCapes()?.let { return Result.success(it) }
            // A finished job is not reused, so a completed Deferred never replays an old result
            // once it is no longer fresh.
            refreshJob?.takeIf { it.isActive }
                ?: PolyPlusClient.SCOPE.async {
                    // Checked again when the job runs, in case a 429 has started a backoff since
                    // the outer check.
                    rateLimited() ?: request { authorization ->
                        PolyPlusClient.HTTP.get("https://api.minecraftservices.com/minecraft/profile") {
                            bearerAuth(authorization)
                        }
                    }
                }.also { refreshJob = it }
        }
        // Every caller awaits the same Deferred. The job runs in PolyPlusClient.SCOPE, so one
        // caller's cancelled await does not cancel it for the others.
        return job.await()
    }

    /** Makes [capeId] the account's active cape. */
    suspend fun select(capeId: String): Result<List<MojangCape>> = mutate { authorization ->
        PolyPlusClient.HTTP.put(ACTIVE_CAPE_URL) {
            bearerAuth(authorization)
            contentType(ContentType.Application.Json)
            // SelectCapeRequest serializes to a JSON object with a single capeId field.
            setBody(SelectCapeRequest(capeId))
        }
    }

    /** Removes the account's active cape. */
    suspend fun clear(): Result<List<MojangCape>> = mutate { authorization ->
        PolyPlusClient.HTTP.delete(ACTIVE_CAPE_URL) { bearerAuth(authorization) }
    }

    /** Whether capes fetched for the current player are loaded. */
    fun isLoaded(): Boolean = localCapes() != null

    /** The cape Minecraft applied, at last read. */
    fun activeCape(): MojangCape? = localCapes()?.firstOrNull { it.active }

    /** The loaded capes, but only while they belong to the player signed in right now. */
    private fun localCapes(): List<MojangCape>? {
        // A Loaded state with fetchedAt 0 comes from restoreSavedCapes. Such a disk copy counts as
        // not loaded here, so activeCape and isLoaded ignore it until a server read lands.
        if (fetchedAt == 0L) return null
        val capes = (state as? MojangCapeState.Loaded)?.capes ?: return null
        val owner = loadedFor ?: return null
        // A failing UUID lookup counts as a different player, so this returns null instead of
        // throwing.
        val current = runCatching { ClientPlatform.localPlayerUuid() }.getOrNull()
        return if (owner == current) capes else null
    }

    /** The decoded texture for [cape]. Kicks off the download on first ask. */
    fun texture(cape: MojangCape): class_2960? {
        val hash = cape.textureHash
        val loaded = textures[hash]
        // The cached location is trusted only while its path is still registered. After a release
        // the texture is fetched again, and null is returned meanwhile.
        if (loaded != null && RemoteTextures.isRegistered(texturePath(hash))) return loaded
        // load does nothing while the hash is downloading or inside its retry window, so repeated
        // asks cost only map lookups.
        load(cape)
        return null
    }

    /** Texture of the local player's active cape, if any. */
    @JvmStatic
    fun localCapeTexture(): class_2960? = activeCape()?.let { texture(it) }

    /** Whether the local player's loaded capes have none active. */
    @JvmStatic
    fun localCapeHidden(): Boolean = localCapes()?.none { it.active } ?: false

    /** Whether [uuid] is the local player and their Minecraft cape was changed this session. */
    @JvmStatic
    fun overridesLocalCape(uuid: UUID): Boolean =
        changedThisSession &&
            state is MojangCapeState.Loaded &&
            uuid == loadedFor &&
            uuid == ClientPlatform.localPlayerUuid()

    /** One-line explanation of a load or change failure, phrased for this screen. */
    fun failureMessage(error: Throwable): String =
        if (error is MojangCapeException) error.message ?: SIGNED_OUT_MESSAGE else UNREACHABLE_MESSAGE

    /**
     * Runs one mutating call, serialized by [requestLock], and records the capes that came
     * back. Select and clear differ only in the request they make.
     */
    private suspend fun mutate(call: suspend (String) -> HttpResponse): Result<List<MojangCape>> =
        requestLock.withLock {
            // The check comes after taking the lock, so a call queued behind one that hit a 429
            // fails at once instead of sending.
            rateLimited()?.let { return@withLock it }
            busy = true
            try {
                // Only a successful change marks the session and notifies OutfitLibrary; a failure
                // leaves both untouched.
                request(call).onSuccess { capes ->
                    changedThisSession = true
                    // Tell the outfit library which cape is now worn, if any.
                    val applied = capes.firstOrNull { it.active }
                    // The id is null when the returned list has no active cape, as after clear.
                    OutfitLibrary.onMojangCapeChanged(applied?.id)
                }
            } finally {
                busy = false
            }
        }

    /**
     * Shared by refresh and mutate. Every cape endpoint answers with the whole profile, so each
     * call yields the account's full cape list.
     */
    private suspend fun request(operation: suspend (String) -> HttpResponse): Result<List<MojangCape>> {
        // Captured before the request: logging out mid-read lands the result on the account
        // that asked, not on whoever is signed in by then.
        val requestedFor = ClientPlatform.localPlayerUuid()
        // runCatching would also catch coroutine cancellation. The onFailure step rethrows it
        // through ensureActive when this coroutine was cancelled, and any other
        // CancellationException is handled as an ordinary failure.
        val result = runCatching {
            // A missing token fails as signed-out before any network call is made.
            val accessToken = MojangAuth.accessToken()
                ?: throw MojangCapeException(SIGNED_OUT_MESSAGE)
            val response = operation(accessToken)
            // Throws MojangCapeException for any non-2xx status, so the body is decoded only on
            // success.
            ensureSuccess(response)
            response.body<ProfileResponse>().capes.map { it.toCape() }
        }.onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }

        result.onFailure { error ->
            LOGGER.warn("Minecraft cape request failed", error)
            // A failure never replaces a loaded list.
            if (state !is MojangCapeState.Loaded) {
                // A loaded list stays Loaded with its old capes, and the error still reaches the
                // caller through the returned Result.
                state = MojangCapeState.Unavailable(failureMessage(error))
            }
            // This leaves request here, so the code below runs only on success.
            return result
        }

        val capes = result.getOrThrow()
        // A different account: its capes haven't been changed this session.
        if (loadedFor != requestedFor) {
            changedThisSession = false
        }
        loadedFor = requestedFor
        // Marks the list fresh for FRESH_MS and the state non-Idle, so refreshIfNeeded stops
        // fetching.
        fetchedAt = System.currentTimeMillis()
        // A success ends the doubling, so the next 429 starts again at BACKOFF_BASE_MS.
        backoffStep = 0
        state = MojangCapeState.Loaded(capes)
        // Warm the textures while the user browses, so toggling a cape renders immediately.
        capes.forEach { texture(it) }
        // The file is written only when the list changed.
        saveCapes(requestedFor, capes)
        return result
    }

    private suspend fun ensureSuccess(response: HttpResponse) {
        val status = response.status
        if (status.isSuccess()) return

        // A status can mean different things for reads and writes. A 404 on the profile GET means
        // no Java profile; on PUT or DELETE it falls through to the API's own message.
        val reading = response.call.request.method == HttpMethod.Get
        val message = when {
            status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden -> EXPIRED_MESSAGE
            status == HttpStatusCode.NotFound && reading -> NO_JAVA_MESSAGE
            status == HttpStatusCode.TooManyRequests ->
                rateLimitMessage(startBackoff(response.headers["Retry-After"]))
            // Covers every 5xx status.
            status.value >= HttpStatusCode.InternalServerError.value -> SERVER_ERROR_MESSAGE
            else -> apiErrorMessage(response)
                ?: if (reading) LOAD_FAILED_MESSAGE else CHANGE_FAILED_MESSAGE
        }
        throw MojangCapeException(message)
    }

    private suspend fun apiErrorMessage(response: HttpResponse): String? {
        val body = runCatching { response.bodyAsText() }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrNull() ?: return null
        // Takes the first line of errorMessage, trimmed and capped at MAX_ERROR_LENGTH. A blank or
        // undecodable body gives null, so the caller falls back to the generic load or change
        // message.
        val detail = runCatching {
            PolyPlusClient.JSON.decodeFromString(ErrorResponse.serializer(), body).errorMessage
        }.getOrNull()?.lineSequence()?.firstOrNull()?.trim()
            ?.take(MAX_ERROR_LENGTH)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        LOGGER.warn("Minecraft rejected a cape request with {}: {}", response.status.value, detail)
        // The trimmed detail is compared ignoring case, so the API's known not-owned text maps to
        // this screen's wording.
        if (detail.equals(NOT_OWNED_API_ERROR, ignoreCase = true)) return NOT_OWNED_MESSAGE
        val sentence = detail.replaceFirstChar { it.uppercaseChar() }
        // For example, "profile is locked" becomes "Profile is locked.", while "Oops!" stays as it
        // is.
        return if (sentence.last() in ".!?") sentence else "$sentence."
    }

    private fun freshCapes(): List<MojangCape>? {
        val capes = localCapes() ?: return null
        // For example, with a fetch at t=10,000, a refresh at 14,999 returns the list and one at
        // 15,000 fetches again.
        return capes.takeIf { System.currentTimeMillis() - fetchedAt < FRESH_MS }
    }

    private fun rateLimited(): Result<List<MojangCape>>? {
        val remaining = backoffUntil - System.currentTimeMillis()
        // The failure carries a MojangCapeException, so failureMessage shows the wait text.
        return remaining.takeIf { it > 0L }?.let { Result.failure(MojangCapeException(rateLimitMessage(it))) }
    }

    private fun startBackoff(retryAfter: String?): Long {
        val step = backoffStep
        // The step used is the value before the increment. Successive 429s wait 15 s, 30 s, 60 s
        // and so on; the last step gives 15 s shl 6 = 960 s, which the 600 s ceiling clamps to 600
        // s.
        backoffStep = (step + 1).coerceAtMost(BACKOFF_MAX_STEP)
        // A Retry-After value replaces the doubling but is still clamped. A date already past
        // gives a negative number, which becomes BACKOFF_MIN_MS.
        val millis = (retryAfterMs(retryAfter) ?: (BACKOFF_BASE_MS shl step))
            .coerceIn(BACKOFF_MIN_MS, BACKOFF_MAX_MS)
        backoffUntil = System.currentTimeMillis() + millis
        LOGGER.warn("Minecraft is rate limiting cape requests, pausing them for {} ms", millis)
        return millis
    }

    private fun retryAfterMs(header: String?): Long? {
        val value = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Handles the delta-seconds form, so "120" gives 120,000 ms. Anything else is parsed as an
        // HTTP date and turned into milliseconds from now.
        value.toLongOrNull()?.let { return it * MS_PER_SECOND }
        return runCatching {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() -
                System.currentTimeMillis()
        }.getOrNull()
    }

    private fun rateLimitMessage(remainingMs: Long): String {
        // Rounds up, so 1,001 ms gives 2 seconds, and 0 or a negative value gives 1 second.
        val seconds = ((remainingMs + MS_PER_SECOND - 1) / MS_PER_SECOND).coerceAtLeast(1L)
        val wait = when {
            seconds == 1L -> "1 second"
            seconds < SECONDS_PER_MINUTE -> "$seconds seconds"
            else -> {
                // Minutes round up too: 60 s reads as "a minute" and 61 s as 2 minutes.
                val minutes = (seconds + SECONDS_PER_MINUTE - 1) / SECONDS_PER_MINUTE
                if (minutes == 1L) "a minute" else "$minutes minutes"
            }
        }
        return "Minecraft is limiting cape requests. Try again in $wait."
    }

    /** On-disk copy of each account's owned capes, keyed by player UUID. */
    @Serializable
    internal data class SavedCapes(val profiles: Map<String, List<CachedCape>> = emptyMap())

    /**
     * Stored form of a MojangCape. Data-class equality lets saveCapes skip writing an unchanged
     * list.
     */
    @Serializable
    internal data class CachedCape(val id: String, val name: String, val url: String, val active: Boolean) {
        fun toCape(): MojangCape = MojangCape(id, name, url, active)
    }

    /**
     * Loads [player]'s saved capes into the state. Skipped once capes for that player are
     * already loaded this session.
     */
    internal suspend fun restoreSavedCapes(player: UUID) {
        // Capes already loaded for this player, from the server or an earlier restore, are never
        // overwritten by the disk copy.
        if (loadedFor == player && state is MojangCapeState.Loaded) return
        // With no saved entry for the player, the state is left untouched.
        val capes = savedCapeLists()[player.toString()]?.map { it.toCape() } ?: return
        // As when a server read lands: a different account's capes haven't been changed this session.
        if (loadedFor != player) changedThisSession = false
        loadedFor = player
        // A cached read must never count as fresh.
        fetchedAt = 0L
        state = MojangCapeState.Loaded(capes)
        // Warm the textures just like after a server read.
        capes.forEach { texture(it) }
    }

    /** Saves [capes] for [player] whenever they differ from what is stored there. */
    private suspend fun saveCapes(player: UUID, capes: List<MojangCape>) {
        val lists = savedCapeLists()
        val fresh = capes.map { CachedCape(it.id, it.name, it.url, it.active) }
        // An equal list skips the write, so repeated refreshes don't rewrite the file.
        if (lists[player.toString()] == fresh) return
        lists[player.toString()] = fresh
        // The shared in-memory map is updated first, and the file always receives the full map for
        // every player.
        val json = PolyPlusClient.JSON.encodeToString(SavedCapes.serializer(), SavedCapes(lists.toMap()))
        withContext(Dispatchers.IO) {
            Files.createDirectories(cacheDir)
            Files.writeString(cacheDir.resolve(CAPE_LIST_FILE), json)
        }
    }

    /**
     * The first call reads the file, and later calls reuse the cached map. A missing or unreadable
     * file gives an empty map.
     */
    private suspend fun savedCapeLists(): MutableMap<String, List<CachedCape>> = capeListCache
        ?: withContext(Dispatchers.IO) {
            runCatching {
                PolyPlusClient.JSON.decodeFromString(
                    SavedCapes.serializer(),
                    Files.readString(cacheDir.resolve(CAPE_LIST_FILE)),
                ).profiles.toMutableMap()
            }.getOrNull() ?: mutableMapOf()
        }.also { capeListCache = it }

    private fun load(cape: MojangCape) {
        val hash = cape.textureHash
        // A cape with no texture hash is never downloaded, so texture keeps returning null for it.
        if (hash.isBlank()) return
        val now = System.currentTimeMillis()
        // downloading.add returns false when the hash is already in flight, so checking and
        // claiming the hash happen in one step.
        if (now < (retryAt[hash] ?: 0L) || !downloading.add(hash)) return
        PolyPlusClient.SCOPE.launch {
            try {
                // Registers the texture from the cape URL and caches the PNG under its hash.
                RemoteTextures.register(texturePath(hash), cape.url, cacheDir.resolve("$hash.png"))
                textures[hash] = location(hash)
            } catch (e: Exception) {
                // Cancellation propagates. Any other failure makes load wait TEXTURE_RETRY_MS
                // before trying that hash again.
                if (e is CancellationException) throw e
                retryAt[hash] = System.currentTimeMillis() + TEXTURE_RETRY_MS
            } finally {
                downloading.remove(hash)
            }
        }
    }

    /**
     * The same hash takes two forms: location is what texture hands out, and texturePath is what
     * gets registered and checked.
     */
    internal fun location(textureHash: String): class_2960 = class_2960.method_60655("polyplus", "mojang_cape/$textureHash")

    internal fun texturePath(textureHash: String): class_2960 = class_2960.method_60655("polyplus", "textures/mojang_cape/$textureHash.png")

    @Serializable
    private data class ProfileResponse(val capes: List<CapeResponse> = emptyList())

    @Serializable
    internal data class SelectCapeRequest(val capeId: String?)

    @Serializable
    private data class CapeResponse(val id: String, val state: String = "", val url: String = "", val alias: String = "") {
        // A blank alias falls back to a generic name, and only a state of ACTIVE, in any case,
        // marks the cape active.
        fun toCape() = MojangCape(id, alias.ifBlank { "Minecraft cape" }, url, state.equals("ACTIVE", ignoreCase = true))
    }

    @Serializable
    private data class ErrorResponse(val errorMessage: String = "")
}
