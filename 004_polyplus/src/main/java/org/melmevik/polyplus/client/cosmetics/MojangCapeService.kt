/*
 * Loads the signed-in account's cape list from the Minecraft profile API into Compose-observable
 * state, lets the player select or clear the active cape, and downloads cape textures in the
 * background. Plain refreshes share one in-flight Deferred. Cape changes pass through mutate,
 * which holds requestLock and raises busy. Both paths end in request, which fetches a token,
 * checks the status, decodes the profile and records which player it belongs to. Texture lookups
 * start downloads through load, which skips duplicates and waits after failures, then bumps
 * textureVersion so readers ask again.
 */
package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads and changes the signed-in account's Minecraft cape through Mojang's
 * profile API.
 */
object MojangCapeService {
    internal val LOGGER: Logger = LogManager.getLogger("polyplus/mojang-capes")
    private const val ACTIVE_CAPE_URL =
        "https://api.minecraftservices.com/minecraft/profile/capes/active"
    private const val SIGNED_OUT_MESSAGE =
        "Sign in with a Microsoft account to choose a Minecraft cape."
    private const val UNREACHABLE_MESSAGE =
        "Couldn't reach Minecraft's servers."
    /**
     * A failed texture download is not retried for one minute.
     */
    private const val TEXTURE_RETRY_MS = 60_000L
    // Serializes cape changes so they reach Mojang one at a time.
    internal val requestLock: Mutex = Mutex()
    /**
     * Maps texture hash to the identifier of a downloaded texture; an entry is added only after a
     * download succeeds.
     */
    internal val textures = ConcurrentHashMap<String, class_2960>()
    /**
     * Hashes with a download in flight; a failed add stops load from launching a second download.
     */
    internal val downloading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Epoch milliseconds before which a hash whose download failed is skipped.
     */
    internal val retryAt = ConcurrentHashMap<String, Long>()
    internal val cacheDir: Path = CosmeticAssetCache.baseDir.toPath().resolve("mojang")

    /**
     * After a load succeeds, later failures keep Loaded, so the UI keeps showing the last known
     * capes.
     */
    var state: MojangCapeState by mutableStateOf(MojangCapeState.Idle)
        internal set
    var busy: Boolean by mutableStateOf(false)
        private set
    /**
     * Raised after each finished download and on texture release, so Compose readers call
     * texture() again.
     */
    var textureVersion: Int by mutableIntStateOf(0)
        internal set

    @Volatile
    private var changedThisSession = false

    /**
     * Player UUID captured when the last successful request started; localCapes hides the list
     * when the current player differs.
     */
    @Volatile
    internal var loadedFor: UUID? = null

    internal fun onTexturesReleased() {
        // After release, texture() finds the identifier unregistered and downloads it again.
        textureVersion++
    }

    @Volatile
    private var refreshJob: Deferred<Result<List<MojangCape>>>? = null

    /**
     * Loads the profile when it hasn't loaded yet, the last attempt failed, or
     * the signed-in account changed. Concurrent calls share one request.
     */
    suspend fun refreshIfNeeded() {
        // With nothing loaded yet, loadedFor is null and this is false; the Idle and Unavailable
        // checks cover that case.
        val accountChanged = loadedFor != null && loadedFor != ClientPlatform.localPlayerUuid()
        if (accountChanged || state is MojangCapeState.Idle || state is MojangCapeState.Unavailable) {
            refresh()
        }
    }

    suspend fun refresh(): Result<List<MojangCape>> {
        // Locking on the object keeps two callers from each starting a job. The request runs in
        // the client scope, so a caller that stops awaiting does not end it for the others.
        val job = synchronized(this) {
            refreshJob?.takeIf { it.isActive } ?: PolyPlusClient.SCOPE.async {
                request { token ->
                    PolyPlusClient.HTTP.get("https://api.minecraftservices.com/minecraft/profile") {
                        bearerAuth(token)
                    }
                }
            }.also { refreshJob = it }
        }
        return job.await()
    }

    /**
     * The PUT body names the cape to wear, and the reply is decoded as the full profile.
     */
    suspend fun select(capeId: String): Result<List<MojangCape>> =
        mutate { token ->
            PolyPlusClient.HTTP.put(ACTIVE_CAPE_URL) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(SelectCapeRequest(capeId))
            }
        }

    /**
     * DELETE removes the active cape, so afterwards no cape in the reply is marked active.
     */
    suspend fun clear(): Result<List<MojangCape>> =
        mutate { token ->
            PolyPlusClient.HTTP.delete(ACTIVE_CAPE_URL) {
                bearerAuth(token)
            }
        }

    fun isLoaded(): Boolean = localCapes() != null

    fun activeCape(): MojangCape? = localCapes()?.firstOrNull { it.active }

    /**
     * Returns the loaded capes only while they belong to the current local player.
     */
    private fun localCapes(): List<MojangCape>? {
        val capes = (state as? MojangCapeState.Loaded)?.capes ?: return null
        val owner = loadedFor ?: return null
        // If the current UUID can't be read, it is treated as null, so no capes are returned.
        val local = runCatching { ClientPlatform.localPlayerUuid() }.getOrNull()
        return capes.takeIf { owner == local }
    }

    fun texture(cape: MojangCape): class_2960? {
        val hash = cape.textureHash
        val id = textures[hash]
        // A cached identifier counts only while the texture is still registered; otherwise a
        // download starts and null is returned meanwhile.
        if (id != null && RemoteTextures.isRegistered(texturePath(hash))) return id
        load(cape)
        return null
    }

    @JvmStatic
    fun localCapeTexture(): class_2960? = activeCape()?.let(::texture)

    @JvmStatic
    fun localCapeHidden(): Boolean = localCapes()?.none { it.active } ?: false

    /**
     * True when the cape of this local player was changed during this session
     * and the loaded profile belongs to them.
     */
    @JvmStatic
    fun overridesLocalCape(uuid: UUID): Boolean =
        changedThisSession &&
            state is MojangCapeState.Loaded &&
            uuid == loadedFor &&
            uuid == ClientPlatform.localPlayerUuid()

    /**
     * A MojangCapeException without a message falls back to the sign-in text; any other error,
     * such as a network failure, gets the unreachable text.
     */
    fun failureMessage(error: Throwable): String =
        when (error) {
            is MojangCapeException -> error.message ?: SIGNED_OUT_MESSAGE
            else -> UNREACHABLE_MESSAGE
        }

    private suspend fun mutate(
        call: suspend (String) -> HttpResponse,
    ): Result<List<MojangCape>> =
        requestLock.withLock {
            // Set inside the lock, so busy covers only the running change, not callers waiting for
            // the lock.
            busy = true
            try {
                request(call).onSuccess { capes ->
                    changedThisSession = true
                    val active = capes.firstOrNull { it.active }
                    // Passes the new active id, or null after clear.
                    OutfitLibrary.onMojangCapeChanged(active?.id)
                }
            } finally {
                busy = false
            }
        }

    private suspend fun request(
        call: suspend (String) -> HttpResponse,
    ): Result<List<MojangCape>> {
        // Captured before the call, so a player switch during the request still records the player
        // who started it.
        val startedFor = ClientPlatform.localPlayerUuid()
        return runCatching {
            val token = MojangAuth.accessToken()
                ?: throw MojangCapeException(SIGNED_OUT_MESSAGE)
            val response = call(token)
            ensureSuccess(response.status)
            response.body<ProfileResponse>().capes.map(CapeResponse::toCape)
        }.onSuccess { capes ->
            if (loadedFor != startedFor) changedThisSession = false
            loadedFor = startedFor
            state = MojangCapeState.Loaded(capes)
            // Starts downloads for every cape so previews are ready when shown.
            capes.forEach(::texture)
        }.onFailure { error ->
            if (error is CancellationException) currentCoroutineContext().ensureActive()
            LOGGER.warn("Minecraft cape request failed", error)
            // A failed change leaves a loaded list untouched; the returned Result still carries
            // the error.
            if (state !is MojangCapeState.Loaded) {
                state = MojangCapeState.Unavailable(
                    failureMessage(error),
                )
            }
        }
    }

    private fun ensureSuccess(status: HttpStatusCode) {
        if (status.isSuccess()) return
        throw MojangCapeException(
            when (status) {
                // 401 and 403 mean the token was refused, so the player is asked to sign in; 429,
                // 400 and any other failure get their own messages.
                HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden ->
                    SIGNED_OUT_MESSAGE
                HttpStatusCode.TooManyRequests ->
                    "Minecraft is limiting cape changes right now. Try again in a minute."
                HttpStatusCode.BadRequest ->
                    "Minecraft couldn't use that cape."
                else -> UNREACHABLE_MESSAGE
            },
        )
    }

    private fun load(cape: MojangCape) {
        val hash = cape.textureHash
        if (hash.isBlank()) return
        val now = System.currentTimeMillis()
        // With no entry the limit is 0 and the check passes; a failure at 1,000 blocks retries
        // until 61,000.
        if (now < (retryAt[hash] ?: 0L)) return
        if (!downloading.add(hash)) return
        PolyPlusClient.SCOPE.launch {
            try {
                RemoteTextures.download(texturePath(hash), cape.textureUrl, cacheDir.resolve("$hash.png"))
                // The identifier is stored only after the download finishes, then the version bump
                // tells readers.
                textures[hash] = location(hash)
                textureVersion++
            } catch (error: Exception) {
                // Cancellation is rethrown before retryAt is set, so it never delays a later
                // attempt.
                if (error is CancellationException) throw error
                // Failed downloads wait before the next attempt.
                retryAt[hash] = System.currentTimeMillis() + TEXTURE_RETRY_MS
                LOGGER.warn("Couldn't load Minecraft cape texture {}", hash, error)
            } finally {
                // Removing the hash in every case lets a later call try again.
                downloading.remove(hash)
            }
        }
    }

    internal fun location(hash: String): class_2960 =
        class_2960.method_60655("polyplus", "mojang_cape/$hash")

    /**
     * The texture is registered under the same identifier that texture() returns.
     */
    internal fun texturePath(hash: String): class_2960 = location(hash)

    @Serializable
    private data class CapeResponse(
        val id: String,
        val state: String = "",
        val url: String = "",
        val alias: String = "",
    ) {
        fun toCape(): MojangCape {
            // A blank or missing alias shows as a generic name.
            val displayName = alias.ifBlank { "Minecraft cape" }
            return MojangCape(
                id = id,
                name = displayName,
                textureUrl = url,
                active = state.equals("ACTIVE", ignoreCase = true),
            )
        }
    }

    @Serializable
    private data class ProfileResponse(
        val capes: List<CapeResponse> = emptyList(),
    )

    @Serializable
    private data class SelectCapeRequest(
        val capeId: String,
    )

}
