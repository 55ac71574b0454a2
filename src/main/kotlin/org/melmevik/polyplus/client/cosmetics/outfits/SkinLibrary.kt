package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.mojang.blaze3d.platform.NativeImage
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import kotlin.jvm.Volatile
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.MojangSkin
import org.melmevik.polyplus.client.cosmetics.MojangSkinException
import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.http.loggableHost
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException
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
     * Allows 1 to 16 letters, digits or underscores; input is trimmed before matching.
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

    // collapses concurrent callers onto a single in-flight record task. recordJobLock guards the check-and-create
    // of recordJob_5/recordJobBackground.
    private val recordJobLock = Mutex()

    /** Where downloaded skin textures are cached, one `<hash>.png` per texture. */
    internal val cacheDir = File(Minecraft.getInstance().gameDirectory, "polyplus/skins")

    // decoded previews keyed by hash (or url). loading marks keys with a fetch in flight; failed maps keys whose
    // fetch errored to the time a retry is allowed.
    internal val bitmaps = ConcurrentHashMap<String, ImageBitmap>()

    /** Skins with a download or disk-read in flight, so they aren't fetched twice. */
    internal val loading = ConcurrentHashMap.newKeySet<String>()

    /** Hash → failure time. */
    internal val failed = ConcurrentHashMap<String, Long>()

    // full-skin textures keyed by hash, with the same in-flight and retry-after bookkeeping as bitmaps.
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

    // Last failed attempt per owner and texture hash, used to hold back background retries.
    private val recordFailures = ConcurrentHashMap<Pair<UUID, String>, RecordFailure>()

    // the last owner a record attempt ran for and when, used to throttle recordInBackground.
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
                    if (player != ClientPlatform.localPlayerUuid()) {
                        state = LibraryState.Idle
                        return@runCatching
                    }
                    val response = result.getOrElse {
                        // On failure, the loaded player, skins and worn hash are cleared together
                        // so no stale library stays visible.
                        loadedFor = null
                        skins = emptyList()
                        wornHash = null
                        // Online services turned off isn't logged; refreshIfNeeded retries from
                        // Unavailable.
                        if (it is OnlineServicesDisabledException) {
                            state = LibraryState.Unavailable(failureMessage(it))
                            return@runCatching
                        }
                        state = LibraryState.Unavailable(failureMessage(it))
                        LOGGER.warn("Could not list Gala skins: ${failureMessage(it)}")
                        return@runCatching
                    }
                    loadedFor = player
                    skins = response.data
                    // Without a total, the limit never falls below the current count: 150 skins
                    // gives 150, and 20 gives 128.
                    limit = response.total ?: maxOf(response.data.size, 128)
                    wornHash = response.data.find { it.active }
                        ?.let { player to it.hash }
                    state = LibraryState.Loaded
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

    // -- record the live skin -------------------------------------------------

    /** Records the account's current skin. */
    public suspend fun recordCurrent(background: Boolean = false): Result<PlayerSkinInfo?> =
        recordShared(fresh = false, background = background)

    // -- add from image / url / username --------------------------------------

    /** Uploads a PNG and applies it to the account. */
    public suspend fun addFromBytes(png: ByteArray, name: String?, model: SkinModel): Result<PlayerSkinInfo> {
        if (!OutfitApi.allowed()) return unavailable()
        // The PNG is decoded on the IO dispatcher before anything is uploaded, so bytes that fail
        // to decode return that error and nothing is sent.
        val invalid = runCatching<Unit> { withContext(Dispatchers.IO) { validate(png) } }
            // A cancellation of this coroutine itself is rethrown rather than reported.
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .exceptionOrNull()
        if (invalid != null) return Result.failure(invalid)
        return uploadAndRecord(name) { uuid -> MojangSkinService.uploadSkin(png, model, uuid) }
    }

    /** Uploads the skin at an http(s) link and applies it to the account. */
    public suspend fun addFromUrl(url: String, name: String?, model: SkinModel): Result<PlayerSkinInfo> {
        if (!OutfitApi.allowed()) return unavailable()
        val clean = url.trim()
        // Only the scheme is checked, in any letter case. The trimmed link is what gets uploaded.
        if (!clean.startsWith("https://", ignoreCase = true) &&
            !clean.startsWith("http://", ignoreCase = true)
        ) {
            return Result.failure(OutfitException("Enter a link that starts with https://."), )
        }
        return uploadAndRecord(name) { uuid -> MojangSkinService.setSkin(clean, model, uuid) }
    }

    /** Looks up a Minecraft username and records their skin. */
    public suspend fun addFromUsername(username: String): Result<PlayerSkinInfo> {
        if (!OutfitApi.allowed()) return unavailable()
        val name = username.trim()
        if (!USERNAME_PATTERN.matches(name)) {
            return Result.failure(OutfitException("That isn't a valid Minecraft username."))
        }
        val uuid = MojangSkinService.uuidForName(name).getOrElse {
            return Result.failure(mojangFailure(it))
        } ?: return Result.failure(OutfitException("No Minecraft account is called $name."))
        val skin = MojangSkinService.profileSkin(uuid).getOrElse { return Result.failure(mojangFailure(it)) }
            ?: return Result.failure(OutfitException("$name is using a default skin."))
        busy = true
        return try {
            // The record runs under recordLock, so it never overlaps another record. The busy flag
            // is cleared in finally, even when recording fails or is cancelled.
            recordLock.withLock { record(skin, name, ClientPlatform.localPlayerUuid()) }
        } finally {
            busy = false
        }
    }



    // ── Actions ─────────────────────────────────────────────────────────────

    /**
     * Applies the skin to the player and makes it the active outfit's skin.
     *
     * The Mojang change comes first: if it fails, nothing else is touched. The
     * outfit update that follows only runs once the skin has changed, so its
     * failure is reported as a failure to update the outfit, never as a failure
     * to change the skin.
     */
    suspend fun wear(id: Int): Result<Unit> {
        if (!OutfitApi.allowed()) return unavailable()
        val skin = skins.firstOrNull { it.id == id }
            ?: return Result.failure(OutfitException("That skin is no longer in your library."))
        val uuid = ClientPlatform.localPlayerUuid()

        // The busy flag is cleared in finally, so the early return from onFailure and any thrown
        // exception still reset it.
        busy = true
        try {
            MojangSkinService.setSkin(skin.url, skin.model, uuid)
                .onFailure { return Result.failure(mojangFailure(it)) }

            // Skin changed — refresh locally right away.
            wornHash = uuid to skin.hash

            // A failure here does not undo the skin change; it only changes the result reported
            // below.
            val patched = OutfitLibrary.onSkinWorn(id)

            // This runs whenever the Mojang change succeeded, even if the outfit update failed.
            recordInBackground(true)

            return if (patched.isSuccess) {
                Result.success(Unit)
            } else {
                Result.failure(OutfitException("Your skin changed, but the active outfit couldn't be updated."))
            }
        } finally {
            busy = false
        }
    }

    /** Renames the skin in the library. */
    suspend fun rename(id: Int, name: String): Result<PlayerSkinInfo> {
        val trimmed = name.trim()
        // Whitespace-only names are rejected before any request, and the trimmed name is what gets
        // stored.
        if (trimmed.isEmpty()) return Result.failure(OutfitException("Give the skin a name."))
        return patch(id, buildJsonObject { put("name", trimmed) })
    }

    suspend fun setFavorite(id: Int, favorite: Boolean): Result<PlayerSkinInfo> =
        patch(id, buildJsonObject { put("favorite", favorite) })

    /**
     * Changes the steve/alex model.
     *
     * If the player is currently wearing this skin, it is applied again with the
     * new model.
     */
    suspend fun setModel(id: Int, model: SkinModel): Result<PlayerSkinInfo> {
        // Checked before the patch, so the re-apply decision reflects the skin worn when the call
        // started.
        val wearing = wornSkinId() == id
        val uuid = ClientPlatform.localPlayerUuid()

        val updated = patch(id, buildJsonObject { put("model", model.serializedName) })
            .getOrElse { return Result.failure(it) }
        // When the skin isn't worn, Mojang is never called and the busy flag is never set.
        if (!wearing) return Result.success(updated)

        busy = true
        try {
            MojangSkinService.setSkin(updated.url, updated.model, uuid).onFailure {
                return Result.failure(
                    OutfitException(
                        "${updated.name} was updated, but your Minecraft skin wasn't changed " +
                                "(${MojangSkinService.failureMessage(it)})."
                    )
                )
            }
            recordInBackground(true)
            return Result.success(updated)
        } finally {
            busy = false
        }
    }

    /**
     * Deletes a skin on the server, retrying once with a refreshed token when unauthorized,
     * then updates the local failure records.
     */
    suspend fun delete(id: Int): Result<Unit> {
        // When the API is not allowed, no request is sent.
        if (!OutfitApi.allowed()) return unavailable()
        val url = OutfitApi.url("/skins/$id")
        // The request is built from this shared block so that the retry targets the same URL and
        // method, with only the token differing.
        val block: HttpRequestBuilder.() -> Unit = {
            url(url)
            method = HttpMethod.Delete
        }
        return runCatching {
            var response = PolyPlusClient.HTTP.request {
                bearerAuth(PolyAuthorization.current())
                block()
            }

            // Only one retry is made, so a second 401 falls through to the status check below and
            // fails as a ClientRequestException.
            if (response.status == HttpStatusCode.Unauthorized) {
                response = PolyPlusClient.HTTP.request {
                    bearerAuth(PolyAuthorization.refresh())
                    block()
                }
            }

            if (!response.status.isSuccess()) {
                val text = response.bodyAsText()
                // Statuses of 500 and up map to server errors and 400 to 499 to client errors,
                // while any other non-success status, such as a 3xx, becomes a plain
                // ResponseException.
                throw when {
                    response.status.value >= 500 -> ServerResponseException(response, text)
                    response.status.value >= 400 -> ClientRequestException(response, text)
                    else -> ResponseException(response, text)
                }
            }
            response.body<Unit>()
        }.onFailure {
            // Rethrow if this coroutine itself was cancelled
            if (it is CancellationException) currentCoroutineContext().ensureActive()
        }.onSuccess {
            forget(id)
            val player = ClientPlatform.localPlayerUuid()
            // All failure records keyed by the local player are dropped, whatever their string
            // part.
            recordFailures.entries.removeIf { it.key.first == player }
        }.onFailure { error ->
            LOGGER.error("Failed to delete skin {}", id, error)
            forgetIfMissing(id, error)
        }
    }

    // the profile onSignedIn last recorded for, so a repeat sign-in for the same profile doesn't record again.
    private val signedInFor_5 = AtomicReference<UUID?>()

    // the in-flight shared record task and whether it was started in the background.
    @Volatile
    private var recordJob_5: Deferred<Result<PlayerSkinInfo?>>? = null

    fun wornSkinId(): Int? {
        val uuid = runCatching { ClientPlatform.localPlayerUuid() }.getOrNull()
        // The worn hash counts only for the player it was recorded for. If its skin isn't in the
        // library the result is null, with no fallback to the outfit.
        val worn = wornHash?.takeIf { it.first == uuid }?.second
        if (worn != null) return skins.firstOrNull { it.hash == worn }?.id
        return OutfitLibrary.activeOutfit()?.skinId
    }

    fun bitmap(skin: PlayerSkinInfo): ImageBitmap? {
        val key = skin.hash.ifBlank { skin.url }
        bitmaps[key]?.let { return it }
        // loading.add returns false while a fetch for the key is in flight, so at most one load
        // runs per key.
        if (System.currentTimeMillis() >= (failed[key] ?: 0L) && loading.add(key)) loadBitmap(skin, key)
        return null
    }

    // the full-skin texture Identifier for a skin hash, loaded on first request and then answered from the cache.
    // null for a malformed hash or while missing/loading.
    fun texture(hash: String, url: String): Identifier? {
        // Lowercased first, so case variants of a hash share one cache entry.
        val key = hash.lowercase()
        if (!HASH_PATTERN.matches(key)) return null

        textures[key]?.let { id ->
            if (RemoteTextures.isRegistered(texturePath(key))) return id
            // The two-argument remove drops the entry only if it still maps to this id, so a
            // texture registered meanwhile is kept.
            textures.remove(key, id) // stale: the texture was released
        }

        if (System.currentTimeMillis() >= (textureFailed[key] ?: 0L) && textureLoading.add(key)) PolyPlusClient.SCOPE.launch { loadTexture(key, url) }
        return null
    }

    // context-appropriate copy for a library write's failure.
    fun failureMessage(error: Throwable) = OutfitApi.failureMessage(
        error,
        notFound = "That skin no longer exists.",
        conflict = "Your skin library is full ($limit skins). Delete one to make room.",
        badRequest = "That image isn't a Minecraft skin.",
    )

    // bumps textureVersion so previews request their textures again after a release.
    internal fun onTexturesReleased() {
        textureVersion++
    }

    internal fun remember(skin: PlayerSkinInfo) {
        // Ignored until the library has loaded.
        if (state !is LibraryState.Loaded) return
        replace(skin)
    }

    internal fun onSignedIn(profileId: UUID) {
        if (signedInFor_5.getAndSet(profileId) == profileId) return // already recorded under this account
        recordInBackground(force = true, background = true)
    }

    /**
     * Forced calls run in the foreground unless background is passed, as onSignedIn does.
     */
    internal fun recordInBackground(force: Boolean = false, background: Boolean = !force) {
        if (!OutfitApi.allowed()) return

        val uuid = runCatching { ClientPlatform.localPlayerUuid() }.getOrNull() ?: return
        // without force, throttle to once per account per 30s so repeated calls don't hammer Mojang.
        if (!force && lastRecordOwner == uuid && System.currentTimeMillis() - lastRecordAt < 30_000L) return
        PolyPlusClient.SCOPE.launch { recordShared(fresh = force, background = background) }
    }

    // runs the record task on the shared SCOPE so concurrent callers share one Mojang fetch. a caller joins the
    // in-flight task unless it asks for a fresh one, or it is in the foreground while the running task is a
    // background one; otherwise a new task is started and becomes the shared one.
    private suspend fun recordShared(fresh: Boolean, background: Boolean): Result<PlayerSkinInfo?> {
        if (!OutfitApi.allowed()) return OutfitApi.privacyFailure()
        val task = recordJobLock.withLock {
            val running = recordJob_5?.takeIf { it.isActive }
            // A caller joins the running task only if it didn't ask for a fresh one and is not a
            // foreground caller facing a background task, so a foreground request always gets a
            // result meant for it.
            if (running != null && !fresh && (background || !recordJobBackground)) {
                running
            } else {
                PolyPlusClient.SCOPE.async {
                    // The new task waits for the one it replaces, so two record runs never overlap
                    // even though both can be started.
                    running?.join()
                    recordActive(background)
                }.also {
                    recordJob_5 = it
                    recordJobBackground = background
                }
            }
        }
        // Awaited outside the lock, so other callers can join or replace the task while this fetch
        // is still running.
        return task.await()
    }

    private suspend fun recordActive(background: Boolean): Result<PlayerSkinInfo?> {
        // Read once, so the worn hash and the throttle stamp belong to the account that started
        // this fetch.
        val uuid = ClientPlatform.localPlayerUuid()
        try {
            val active = MojangSkinService.activeSkin().getOrElse { return Result.failure(mojangFailure(it)) }
                ?: return Result.success(null) // no Mojang skin active, nothing to record
            // the fetched skin is what the wearer wears: remember its hash as the worn one.
            active.textureHash?.let { wornHash = uuid to it }
            return record(active, null, uuid, background, correctModel = true)
        } finally {
            // cache the attempt (success or failure) so a persistent error doesn't re-call Mojang every time.
            lastRecordOwner = uuid
            lastRecordAt = System.currentTimeMillis()
        }
    }

    /**
     * Upload a brand-new custom skin, record it, and move to it.
     */
    private suspend fun uploadAndRecord(
        name: String?,
        upload: suspend (UUID) -> Result<MojangSkin?>,
    ): Result<PlayerSkinInfo> {
        val owner = ClientPlatform.localPlayerUuid()
        busy = true
        try {
            // The lock is held across the upload itself, so a second upload can't start until the
            // first has been recorded and counted.
            val recorded: Result<PlayerSkinInfo> = recordLock.withLock {
                // The limit is only enforced when the loaded library belongs to this account; if
                // another account's library or none is loaded, the check is skipped.
                if (loadedFor == owner && SkinLibrary.skins.size >= SkinLibrary.limit) {
                    return@withLock Result.failure(
                        OutfitException(
                            "Your skin library is full (${SkinLibrary.limit} skins). " +
                                "Delete one to make room.",
                        ),
                    )
                }
                // A null skin means the upload succeeded but no skin came back, so nothing is
                // recorded.
                val skin = upload(owner).getOrElse { return@withLock Result.failure(mojangFailure(it)) }
                    ?: return@withLock Result.failure(
                        OutfitException(
                            "Your skin changed, but Minecraft hasn't reported it yet. " +
                                "Try again in a moment.",
                        ),
                    )
                // Mark the worn texture before recording it.
                skin.textureHash?.let { wornHash = owner to it }
                record(skin, name = name, owner = owner)
                    .also {
                        // Stamped whether or not record succeeded, since also runs on either
                        // outcome.
                        lastRecordOwner = owner
                        lastRecordAt = System.currentTimeMillis()
                    }
                    .recoverCatching { error ->
                        throw OutfitException(
                            "Your skin changed, but it couldn't be saved to your library " +
                                "(${failureMessage(error)}).",
                        )
                    }
            }

            // Move the active outfit to the newly worn skin; a failure there is only logged.
            recorded.onSuccess { skin ->
                OutfitLibrary.onSkinWorn(skin.id).exceptionOrNull()?.let { error ->
                    LOGGER.warn("Could not move the active outfit to skin {}", skin.id, error)
                }
            }
            return recorded
        } finally {
            // Clears the busy flag on every path, including early failures and thrown exceptions.
            busy = false
        }
    }

    /** Raised when a skin is deliberately not recorded. */
    internal class SkinRecordSkipped(reason: String) : Exception(reason)

    /**
     * Records a Minecraft skin into the skin library and returns the stored entry.
     *
     * When [background] is set, a failure for the same owner and texture within the last ten
     * minutes skips the request: a conflict means the skin library is full, anything else means
     * the last attempt failed recently. With [correctModel], the arm model stored on the server
     * is corrected afterwards if it differs from the skin's.
     */
    private suspend fun record(skin: MojangSkin, name: String?, owner: UUID, background: Boolean = false,
                               correctModel: Boolean = false): Result<PlayerSkinInfo> {
        // A missing hash fails without a request and without recording a failure.
        val hash = skin.textureHash
            ?: return Result.failure(OutfitException("Minecraft didn't report a usable skin texture."))
        // The key pairs owner with hash, so one owner's failure never blocks another owner's
        // attempt at the same texture.
        val failureKey = owner to hash
        if (background) {
            recordFailures[failureKey]?.let {
                // 600_000 ms is ten minutes; a failure recorded at t=0 skips background attempts
                // until t=600000, then one may retry.
                if (System.currentTimeMillis() - it.at < 600_000L) {
                    val reason = if (it.conflict) {
                        "the skin library is full"
                    } else {
                        "the last attempt failed recently"
                    }
                    return Result.failure(SkinRecordSkipped(reason))
                }
            }
        }
        // A blank or whitespace-only name leaves "name" out of the body.
        val label = name?.trim()?.takeIf { it.isNotEmpty() }
        val body = buildJsonObject {
            put("texture_hash", hash)
            put("model", skin.model.serializedName)
            if (label != null) put("name", label)
        }

        val recorded = OutfitApi.send<SkinResponse>(HttpMethod.Post, "/skins", body)
            .map { it.toInfo() }
            .onSuccess {
                // Success clears the entry so a later background attempt is not held back.
                recordFailures.remove(failureKey)
                // Only update the library if it is still loaded for this owner.
                if (loadedFor == owner) replace(it)
            }.onFailure {
                LOGGER.error("Failed to save skin {}", hash, it)
                // Foreground failures are recorded too, so they hold back later background
                // attempts. Only an HTTP 409 counts as a conflict; network and other errors do
                // not.
                recordFailures[failureKey] = RecordFailure(
                    System.currentTimeMillis(),
                    (it as? ClientRequestException)?.response?.status == HttpStatusCode.Conflict,
                )
            }.getOrElse { return Result.failure(it) }

        // Correct the arm model stored on the server when it differs from the skin's; the recorded
        // entry is still returned if that fails.
        if (!correctModel || recorded.model == skin.model) return Result.success(recorded)
        return OutfitApi.send<SkinResponse>(
            HttpMethod.Patch, "/skins/${recorded.id}",
            buildJsonObject { put("model", skin.model.serializedName) },
        ).map { it.toInfo() }
            .onSuccess {
                // Checked again because the library may have been loaded for another owner while
                // the patch was in flight.
                if (loadedFor == owner) replace(it)
            }.onFailure {
                LOGGER.warn("Failed to update the arm model of skin {}", recorded.id, it)
            }.getOrDefault(recorded).let(Result.Companion::success)
    }

    // Reloads the skin list under the request lock; a 401 is retried once with a refreshed token.
    private suspend fun refreshLocked(): Result<Unit> = requestLock.withLock {
        // This runs before the privacy check, so it happens even when outfits are not allowed.
        failed.clear()
        bitmapVersion++
        if (!OutfitApi.allowed()) {
            skins = emptyList()
            state = LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
            return@withLock OutfitApi.privacyFailure()
        }
        val owner = ClientPlatform.localPlayerUuid()
        // An already loaded list for the same player stays visible during the refresh; only a
        // first load or a player change shows Loading.
        if (state !is LibraryState.Loaded || loadedFor != owner) {
            state = LibraryState.Loading
        }
        try {
            val requestUrl = OutfitApi.url("/skins")
            runCatching {
                // Both attempts share this block, so the retry asks for the same URL and method
                // with only the token changed.
                val configure: HttpRequestBuilder.() -> Unit = {
                    url(requestUrl)
                    method = HttpMethod.Get
                }
                val builder = HttpRequestBuilder()
                builder.bearerAuth(PolyAuthorization.current())
                builder.configure()
                var response = HttpStatement(builder, PolyPlusClient.HTTP).execute()
                if (response.status == HttpStatusCode.Unauthorized) {
                    val retry = HttpRequestBuilder()
                    retry.bearerAuth(PolyAuthorization.refresh())
                    retry.configure()
                    response = HttpStatement(retry, PolyPlusClient.HTTP).execute()
                }
                if (!response.status.isSuccess()) {
                    val text = response.bodyAsText()
                    // 5xx becomes a server error, other 4xx (including a second 401) a client
                    // error, and anything else, such as 3xx, a generic response error.
                    throw when {
                        response.status.value >= 500 -> ServerResponseException(response, text)
                        response.status.value >= 400 -> ClientRequestException(response, text)
                        else -> ResponseException(response, text)
                    }
                }
                // If typeOf throws, the TypeInfo is built from the class alone.
                val type: KType? = try {
                    typeOf<SkinListResponse>()
                } catch (e: Throwable) {
                    null
                }
                response.call.bodyNullable(TypeInfo(SkinListResponse::class, type)) as SkinListResponse
            }.onFailure {
                // runCatching also catches cancellation; ensureActive rethrows it if this
                // coroutine was cancelled, so a cancelled refresh is not logged or shown as a
                // failure.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }.onSuccess { response ->
                skins = response.skins.map { it.toInfo() }
                limit = response.limit
                loadedFor = owner
                state = LibraryState.Loaded
            }.onFailure { error ->
                LOGGER.error("Failed to fetch skins", error)
                // A failed refresh keeps an earlier Loaded list and only reports Unavailable when
                // nothing usable is loaded.
                if (state !is LibraryState.Loaded) {
                    state = LibraryState.Unavailable(failureMessage(error))
                }
            }.map { }
        } finally {
            // If an exception escapes before Loaded or Unavailable is set, such as a rethrown
            // cancellation, this keeps the state from staying stuck at Loading.
            if (state is LibraryState.Loading) {
                state = LibraryState.Idle
            }
        }
    }

    /**
     * Sends [body] as a PATCH for the skin [id]. When the server answers 401 the
     * token is refreshed and the request sent once more; error responses become
     * failures. A successful result replaces the local entry, a failure is logged.
     */
    private suspend fun patch(id: Int, body: JsonObject): Result<PlayerSkinInfo> {
        // Returns without sending any request, so nothing is replaced or logged.
        if (!OutfitApi.allowed()) return unavailable()

        val url = OutfitApi.url("/skins/$id")
        val method = HttpMethod.Patch
        val block: HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Shared by both attempts so the retry sends the same URL, method and JSON body, and only
        // the bearer token differs.
        val configure: HttpRequestBuilder.() -> Unit = {
            url(url)
            this.method = method
            block()
        }

        // Catching Throwable also catches CancellationException and deserialization errors. That
        // is why the chain below rechecks cancellation before logging.
        val fetched: Result<SkinResponse> = try {
            var response = HttpStatement(
                HttpRequestBuilder().apply {
                    bearerAuth(PolyAuthorization.current())
                    configure()
                },
                PolyPlusClient.HTTP,
            ).execute()
            // Only one retry is made. If the refreshed token also gets 401, that response falls
            // through to the status check and fails as a ClientRequestException.
            if (response.status == HttpStatusCode.Unauthorized) {
                response = HttpStatement(
                    HttpRequestBuilder().apply {
                        bearerAuth(PolyAuthorization.refresh())
                        configure()
                    },
                    PolyPlusClient.HTTP,
                ).execute()
            }
            if (!response.status.isSuccess()) {
                val text = response.bodyAsText()
                // 500 and above becomes ServerResponseException and 400 to 499 becomes
                // ClientRequestException. Any other non-success status, such as a 3xx, becomes a
                // plain ResponseException.
                throw when {
                    response.status.value >= 500 -> ServerResponseException(response, text)
                    response.status.value >= 400 -> ClientRequestException(response, text)
                    else -> ResponseException(response, text)
                }
            }
            Result.success(response.body<SkinResponse>())
        } catch (e: Throwable) {
            Result.failure(e)
        }

        return fetched
            .onFailure {
                // Do not swallow the cancellation of the calling coroutine.
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }
            .map { it.toInfo() }
            .onSuccess { replace(it) }
            .onFailure {
                LOGGER.error("Failed to update skin {}", id, it)
                forgetIfMissing(id, it)
            }
    }

    /** The PNG file signature, used to reject non-PNG uploads without decoding them. */
    private val PNG_SIGNATURE_10 = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )

    private fun forgetIfMissing(id: Int, error: Throwable) {
        // Only a 404 drops the skin; timeouts and other HTTP errors leave it listed.
        if ((error as? ClientRequestException)?.response?.status == HttpStatusCode.NotFound) {
            forget(id)
        }
    }

    private fun forget(id: Int) {
        skins = skins.filter { it.id != id }
        // Outfits are told only after the skin has left the list.
        OutfitLibrary.onSkinDeleted(id)
    }

    /** Downloads the image at [url] and checks that it is a valid skin. */
    internal suspend fun fetchSkin(url: String): Result<ByteArray> {
        val result = try {
            // Validation runs on the IO dispatcher because ImageIO decodes blocking. A rejected
            // image becomes a failed Result, just like a failed download.
            Result.success(download(url).getOrThrow().also { withContext(Dispatchers.IO) { validate(it) } })
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // A cancellation caught above is only rethrown if this coroutine itself was cancelled.
        result.exceptionOrNull()?.let { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        return result
    }

    /** Downloads the image at [url], turning any failure into an [OutfitException]. */
    internal suspend fun download(url: String): Result<ByteArray> {
        val result = try {
            val response = try {
                Result.success(PolyPlusClient.HTTP.prepareGet(url) {
                    timeout { requestTimeoutMillis = DOWNLOAD_TIMEOUT_MS }
                }.execute { response -> readDownloadedSkin(response) })
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // Without this, a CancellationException from the request would be returned as an
            // ordinary download failure.
            response.exceptionOrNull()?.let { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            Result.success(response.getOrElse {
                // An OutfitException keeps its own message. Any other error is replaced by a
                // generic one, so the caller always gets an OutfitException.
                throw it as? OutfitException ?: OutfitException("Couldn't download that image.")
            })
        } catch (error: Throwable) {
            Result.failure(error)
        }
        result.exceptionOrNull()?.let { if (it is CancellationException) currentCoroutineContext().ensureActive() }
        // Only the host is logged, not the full URL.
        result.exceptionOrNull()?.let { LOGGER.warn("Failed to download a skin from {}", url.loggableHost(), it) }
        return result
    }

    /**
     * Checks that [png] is a real Minecraft skin: under the size cap, carrying the PNG
     * signature, and 64×64 or 64×32 in size. Rejects anything else with an [OutfitException].
     */
    private fun validate(png: ByteArray) {
        // 65536 bytes is 64 KB; larger input is rejected before any parsing.
        if (png.size > 65536) {
            throw OutfitException("That skin file is too large. Skins can be at most 64 KB.")
        }
        // The length check comes first so short input can't index past its end.
        val hasPngSignature = png.size >= PNG_SIGNATURE_10.size &&
            PNG_SIGNATURE_10.indices.all { png[it] == PNG_SIGNATURE_10[it] }
        if (!hasPngSignature) {
            throw OutfitException("Skins must be PNG images.")
        }
        // Read just the dimensions, not the pixels; only 64×64 and 64×32 skins pass.
        val size = runCatching {
            ImageIO.createImageInputStream(png.inputStream()).use { input ->
                val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
                    ?: return@use null
                try {
                    reader.input = input
                    reader.getWidth(0) to reader.getHeight(0)
                } finally {
                    // The reader is disposed even if reading the size throws.
                    reader.dispose()
                }
            }
        }.getOrNull() ?: throw OutfitException("That image isn't a Minecraft skin.")
        if (size.first != 64 || (size.second != 64 && size.second != 32)) {
            throw OutfitException("That image isn't a Minecraft skin.")
        }
        // Dimensions alone don't prove the image decodes: truncated or corrupt data can
        // still announce valid dimensions.
        runCatching { ImageIO.read(png.inputStream()) }.getOrNull()
            ?: throw OutfitException("That image isn't a Minecraft skin.")
    }

    /** Loads the bitmap of [skin] under [key] in the background. */
    private fun loadBitmap(skin: PlayerSkinInfo, key: String) {
        // Fire-and-forget on the client scope, so the caller doesn't wait for the load.
        PolyPlusClient.SCOPE.launch { loadBitmapPreview(key, skin) }
    }


    /**
     * Each entry gives the destination corners (x1, y1, x2, y2), then the source corners, in
     * Graphics.drawImage order.
     */
    private val LEGACY_LIMB_COPIES_11: List<IntArray> = listOf(
        // Right leg, from the old right-leg region.
        intArrayOf(0, 16, 4, 20, 4, 20, 8, 32),
        intArrayOf(4, 16, 8, 20, 8, 20, 12, 32),
        intArrayOf(8, 16, 12, 20, 8, 20, 12, 32),
        intArrayOf(12, 16, 16, 20, 12, 20, 16, 32),
        // Right arm, from the old right-arm region.
        intArrayOf(40, 16, 44, 20, 44, 20, 48, 32),
        intArrayOf(44, 16, 48, 20, 48, 20, 52, 32),
        intArrayOf(48, 16, 52, 20, 48, 20, 52, 32),
        intArrayOf(52, 16, 56, 20, 52, 20, 56, 32),
    )

    private data class RecordFailure(val at: Long, val conflict: Boolean)

    internal fun textureLocation(hash: String): Identifier = Identifier.fromNamespaceAndPath("polyplus", "skin/$hash")

    internal fun texturePath(hash: String): Identifier =
        Identifier.fromNamespaceAndPath("polyplus", "textures/skin/$hash.png")

    /**
     * A 32-pixel-tall legacy skin becomes a 64x64 canvas with its limbs copied into the modern
     * slots. Any other height returns the same instance unchanged.
     */
    internal fun modernLayout(source: BufferedImage): BufferedImage {
        if (source.height != 32) return source
        return BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).let { target ->
            val g = target.createGraphics()
            g.drawImage(source, 0, 0, null)
            for (copy in LEGACY_LIMB_COPIES) {
                g.drawImage(
                    source,
                    copy[0],
                    copy[1],
                    copy[2],
                    copy[3],
                    copy[4],
                    copy[5],
                    copy[6],
                    copy[7],
                    null
                )
            }
            g.dispose()
            target
        }
    }

    internal fun previewImage(source: BufferedImage): BufferedImage {
        // This draws into a fresh ARGB copy so the alpha edits never touch the skin used for the
        // main texture.
        val image = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.drawImage(source, 0, 0, null)
        graphics.dispose()
        fun opaque(x0: Int, y0: Int, x1: Int, y1: Int) {
            // Bounds are clamped to the image, so on a 64x32 image the 48..64 rows are skipped.
            for (x in x0 until x1.coerceAtMost(image.width)) for (y in y0 until y1.coerceAtMost(image.height)) image.setRGB(
                x,
                y,
                image.getRGB(x, y) or 0xFF000000.toInt()
            )
        }
        // The hat overlay is wiped only when every pixel's alpha is at least 128. A single
        // translucent pixel keeps the whole region.
        fun clearIfOpaque(x0: Int, y0: Int, x1: Int, y1: Int) {
            for (x in x0 until x1.coerceAtMost(image.width)) for (y in y0 until y1.coerceAtMost(image.height)) if ((image.getRGB(
                    x,
                    y
                ) ushr 24) < 128
            ) return
            for (x in x0 until x1.coerceAtMost(image.width)) for (y in y0 until y1.coerceAtMost(image.height)) image.setRGB(
                x,
                y,
                image.getRGB(x, y) and 0x00FFFFFF
            )
        }
        // The later opaque row 16..32 refills the lower half of the legacy hat area, so only rows
        // 0..16 stay cleared.
        opaque(0, 0, 32, 16)
        if (image.height <= 32) clearIfOpaque(32, 0, 64, 32)
        opaque(0, 16, 64, 32)
        opaque(16, 48, 48, 64)
        return image
    }

    /**
     * The hash must be 32 to 64 lowercase hex characters after lowercasing. Anything else gets no
     * cache file, so the name cannot carry path separators.
     */
    private fun cacheFile(hash: String): File? =
        hash.lowercase(Locale.ROOT).takeIf { HASH_PATTERN.matches(it) }?.let { File(cacheDir, "$it.png") }

    internal fun readCache(hash: String): BufferedImage? {
        val file = cacheFile(hash) ?: return null
        if (!file.isFile) return null
        // A cache file that cannot be read or decoded is deleted, so the next load downloads it
        // again.
        return runCatching { file.readBytes() }.getOrNull()?.let(::decode) ?: run {
            runCatching { file.delete() }
            null
        }
    }

    internal fun decode(bytes: ByteArray): BufferedImage? = runCatching {
        ImageIO.read(ByteArrayInputStream(bytes))
    }.getOrNull()

    internal fun writeCache(hash: String, bytes: ByteArray) {
        val file = cacheFile(hash) ?: return
        // An existing cache file is never overwritten.
        if (!file.isFile) {
            if (cacheDir.isDirectory || cacheDir.mkdirs()) file.writeBytes(bytes)
        }
    }

    private fun replace(skin: PlayerSkinInfo) {
        val existing = skins
        // An existing skin with the same id is replaced in place and keeps its position. A new id
        // is put first.
        skins = if (existing.any { it.id == skin.id }) {
            existing.map { if (it.id == skin.id) skin else it }
        } else {
            listOf(skin) + existing
        }
    }

    /** Wraps an error in a [MojangSkinException] carrying the Mojang skin service's failure message. */
    private fun mojangFailure(error: Throwable): Throwable =
        MojangSkinException(MojangSkinService.failureMessage(error))

    /**
     * This sets the state to Unavailable before returning the privacy failure.
     */
    private fun <T> unavailable(): Result<T> {
        state =
            LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
        return OutfitApi.privacyFailure()
    }

}
