package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.google.common.hash.Hashing
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import org.melmevik.polyplus.client.utils.ClientPlatform

// Looks up a player's skin on Mojang's session server and reads its texture data.
object MojangSkinService {


    private val LOGGER: Logger = LogManager.getLogger("polyplus/mojang-skins")

    private const val SKINS_URL = "https://api.minecraftservices.com/minecraft/profile/skins"

    private const val SESSION_PROFILE_URL = "https://sessionserver.mojang.com/session/minecraft/profile"

    private const val USERNAME_URL = "https://api.mojang.com/users/profiles/minecraft"

    private const val SIGNED_OUT_MESSAGE = "Sign in with a Microsoft account to change your Minecraft skin."

    private const val BLOCKED_MESSAGE = "Minecraft blocked this skin change. Try again later."

    private const val ACCOUNT_CHANGED_MESSAGE = "Your account changed, so your skin wasn't updated."

    private const val UNREACHABLE_MESSAGE = "Couldn't reach Minecraft's servers."

    private const val READBACK_ATTEMPTS = 5

    private const val READBACK_DELAY_MS = 1_000L

    private const val UPLOAD_GRACE_MS = 60_000L

    private const val REFRESH_COOLDOWN_MS = 60_000L

    private const val TEXTURE_WAIT_MS = 30_000L

    private const val TEXTURE_POLL_MS = 250L

    private const val MAX_LOGGED_BODY = 500

    /**
     * Only lowercase hex of 32 to 64 characters matches; uppercase digits or any other character
     * fail.
     */
    private val TEXTURE_HASH = Regex("^[0-9a-f]{32,64}$")

    private const val DEFAULT_SKIN_PREFIX = "minecraft:textures/entity/"

    private val requestLock = Mutex()

    internal val overrideLock = Any()

    @Volatile
    internal var override: SkinOverride? = null

    internal var overrideChecks: Int = 0

    private var lastRefreshOwner: UUID? = null

    private var lastRefreshAt: Long = 0L

    /**
     * Skin change counter kept in Compose state, so readers recompose when it changes.
     */
    var changedSkinVersion: Int by mutableIntStateOf(0)
        private set

    /**
     * The download runs inside the block handed to change, on Dispatchers.IO, so the blocking URL
     * read stays off the caller's thread; a malformed url throws from that block.
     */
    suspend fun setSkin(url: String, model: SkinModel, owner: UUID): Result<MojangSkin?> =
        change(model, owner) { withContext(Dispatchers.IO) { URI(url).toURL().readBytes() } }

    /**
     * Passes the given bytes unchanged, so the two entry points differ only in where the PNG comes
     * from.
     */
    suspend fun uploadSkin(png: ByteArray, model: SkinModel, owner: UUID): Result<MojangSkin?> =
        change(model, owner) { png }

    /**
     * Reads the skin the signed-in account is currently wearing from its profile.
     */
    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
    suspend fun activeSkin(): Result<MojangSkin?> = runCatching {
        // With no access token the call fails with the signed-out message and never reads the
        // profile.
        val token = MojangAuth.accessToken() ?: throw MojangSkinException(SIGNED_OUT_MESSAGE)
        readProfile(token)
    }.onFailure {
        // A cancellation of this coroutine itself is rethrown instead of being returned as a failure.
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }



    /**
     * A null value means no profile or no skin. Rate limits, other statuses and malformed data
     * come back as failures.
     */
    suspend fun profileSkin(uuid: UUID): Result<MojangSkin?> = runCatching {
        // The path takes the uuid as 32 hex digits with the dashes removed.
        val response = PolyPlusClient.HTTP.get(
            "https://sessionserver.mojang.com/session/minecraft/profile/" +
                uuid.toString().replace("-", ""),
        ) {
            accept(ContentType.Application.Json)
        }
        when (response.status) {
            HttpStatusCode.OK -> Unit
            // No Mojang profile behind this uuid.
            HttpStatusCode.NoContent, HttpStatusCode.NotFound -> return@runCatching null
            HttpStatusCode.TooManyRequests ->
                throw MojangSkinException("Minecraft is limiting lookups right now. Try again in a minute.")
            else -> throw MojangSkinException("Couldn't reach Minecraft's servers.")
        }

        val profile = response.body<SessionProfile>()
        val texturesValue = profile.properties.firstOrNull { it.name == "textures" }?.value
            ?: return@runCatching null
        // A value that is not valid Base64 throws here, and runCatching reports it as a failure.
        val decoded = String(Base64.getDecoder().decode(texturesValue), StandardCharsets.UTF_8)
        val skin = PolyPlusClient.JSON
            .decodeFromString(TexturesPayload.serializer(), decoded)
            .textures["SKIN"]
            ?: return@runCatching null
        val url = skin.url.takeIf { it.isNotBlank() } ?: return@runCatching null
        MojangSkin(secure(url), SkinModel.fromSerialized(skin.metadata["model"]))
    }.also { result ->
        // A cancelled coroutine rethrows here instead of being reported as a failed lookup.
        if (result.exceptionOrNull() is CancellationException) {
            // If the coroutine is still active, the exception stays in the returned failure
            // instead of being rethrown.
            currentCoroutineContext().ensureActive()
        }
    }



    /**
     * Resolves a Minecraft username to a UUID through Mojang's public lookup. Returns null when the
     * name is free or unknown, which is never a failure.
     */
    suspend fun uuidForName(username: String): Result<UUID?> = runCatching {
        val response = PolyPlusClient.HTTP.get("https://api.mojang.com/users/profiles/minecraft/$username") {
            accept(ContentType.Application.Json)
        }
        when (response.status) {
            HttpStatusCode.OK -> parseUndashed(response.body<NameLookup>().id)
            // Both 204 and 404 mean no account has the name, so they give null rather than a
            // failure.
            HttpStatusCode.NoContent, HttpStatusCode.NotFound -> null
            HttpStatusCode.TooManyRequests -> throw MojangSkinException(
                "Minecraft is limiting lookups right now. Try again in a minute.",
            )
            else -> throw MojangSkinException("Couldn't reach Minecraft's servers.")
        }
    }.onFailure {
        // A caught cancellation must still cancel the calling coroutine.
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    /**
     * The trailing hex hash (32 to 64 characters) of a skin texture URL. Null when the value isn't a
     * recognisable texture URL.
     */
    fun textureHash(url: String): String? {
        // Query, fragment and trailing slashes are stripped before taking the last path segment,
        // so ".../texture/ABC...F/?v=2" yields the lowercased 32-to-64-character segment.
        val hash = url.substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
            .substringAfterLast('/')
            .lowercase()
        return hash.takeIf { TEXTURE_HASH.matches(it) }
    }

    /** The message shown to the player for a failed skin change. */
    fun failureMessage(error: Throwable): String = when (error) {
        is MojangSkinException, is IllegalStateException ->
            error.message ?: "Sign in with a Microsoft account to change your Minecraft skin."
        else -> "Couldn't reach Minecraft's servers."
    }

    /**
     * Re-reads the account's token and confirms it still belongs to [owner].
     *
     * If the account changed between asking for a change and the upload, this refuses.
     */
    private fun tokenFor(owner: UUID): String {
        val token = MojangAuth.accessToken()
            ?: throw MojangSkinException("Sign in with a Microsoft account to change your Minecraft skin.")
        // This check runs after the token is read, so an account switch before this point is
        // refused.
        if (ClientPlatform.localPlayerUuid() != owner) {
            throw MojangSkinException("Your account changed, so your skin wasn't updated.")
        }
        return token
    }

    // Like runCatching, but a failure caused by cancellation of the calling coroutine is rethrown.
    private suspend inline fun <T> runSuspendCatching(block: () -> T): Result<T> =
        runCatching { block() }.onFailure {
            // Only a cancelled calling coroutine rethrows here; a CancellationException from
            // inside the block stays a failed Result.
            if (it is CancellationException) currentCoroutineContext().ensureActive()
        }

    /**
     * requestLock runs one change at a time, so one change's previous-hash read and read-back
     * never interleave with another's post.
     */
    private suspend fun change(model: SkinModel, owner: UUID, png: suspend () -> ByteArray): Result<MojangSkin?> = requestLock.withLock {
        runSuspendCatching {
            // The result is discarded; if this call throws, png() never runs.
            tokenFor(owner)
            val file = png()
            val token = tokenFor(owner)
            // A failed profile read only leaves previous null; the change still proceeds.
            val previous = runSuspendCatching { readProfile(token) }.getOrNull()?.textureHash
            val response = post(token, file, model)
            ensureSkinChanged(response)
            // If the body cannot be parsed, the skin is read back instead.
            val profile = runSuspendCatching { response.body<ServicesProfile>() }.getOrNull()
            (profile?.let(::activeSkin) ?: readBack(token, previous))?.also {
                synchronized(overrideLock) {
                    // listOfNotNull drops a null previous, so only known hashes become stale.
                    override = SkinOverride(owner, it, staleHashes(owner) + listOfNotNull(previous))
                    overrideChecks++
                }
                // Bumped only when a new skin was found.
                changedSkinVersion++
            }
        }.onFailure { LOGGER.warn("Minecraft skin change failed", it) }
    }



    internal class SkinOverride(
        val owner: UUID,
        val skin: MojangSkin,
        stale: Set<String>,
        val uploadedAt: Long = System.currentTimeMillis(),
    ) {
        /**
         * The current texture hash is removed, so it never counts as stale; a null hash removes
         * nothing.
         */
        val stale: Set<String> = stale - setOfNotNull(skin.textureHash)

        // Each hash may be registered as a skin path under itself or under its SHA-1.
        val replaceablePaths: Set<String> = (this.stale + setOfNotNull(skin.textureHash)).flatMapTo(HashSet()) {
            // hashUnencodedChars feeds each char as two bytes, so this differs from the SHA-1 of
            // the string's UTF-8 bytes.
            listOf("minecraft:skins/$it", "minecraft:skins/" + Hashing.sha1().hashUnencodedChars(it))
        }
    }

    /** POSTs a multipart skin upload as the authenticated player. */
    private suspend fun post(token: String, png: ByteArray, model: SkinModel): HttpResponse =
        PolyPlusClient.HTTP.post("https://api.minecraftservices.com/minecraft/profile/skins") {
            with(MojangAuth) { authorize(token) }
            setBody(MultiPartFormDataContent(formData {
                append("variant", model.serializedName)
                append("file", png, Headers.build {
                    append("Content-Type", "image/png")
                    append("Content-Disposition", "filename=\"skin.png\"")
                })
            }))
        }

    /**
     * The uploaded skin to show for [playerId] while its override is active. `null` for anyone but the local owner of
     * the override, or when its texture isn't available.
     */
    @JvmStatic
    fun localPreviewSkin(playerId: UUID): PreviewSkin? {
        val current = override ?: return null
        // Both checks are needed, so switching accounts hides an override left by another owner.
        if (playerId != current.owner || playerId != ClientPlatform.localPlayerUuid()) return null
        val ref = current.skin
        val hash = ref.textureHash ?: return null
        val id = SkinLibrary.texture(hash, ref.url) ?: return null
        return PreviewSkin(id, ref.model == SkinModel.Slim)
    }

    /**
     * True when [textureId] is a vanilla entity texture or one of the override's replaceable paths, for the owner of the
     * current override.
     */
    @JvmStatic
    fun isStaleLocalSkin(playerId: UUID, textureId: String?): Boolean {
        val current = override ?: return false
        // A null textureId is never stale. Any vanilla entity texture counts, even if it is not in
        // replaceablePaths.
        return textureId != null && current.owner == playerId &&
            (textureId.startsWith("minecraft:textures/entity/") || current.replaceablePaths.contains(textureId))
    }

    fun refreshLocalOverride() {
        val owner = ClientPlatform.localPlayerUuid()
        // The lambdas are inline, so the returns below leave refreshLocalOverride entirely. The
        // block's value is the new overrideChecks, passed on as checkId.
        val checkId = synchronized(overrideLock) {
            override?.let {
                // clearLocalOverride takes overrideLock again, which is allowed because JVM
                // monitors are reentrant.
                if (it.owner != owner) clearLocalOverride()
                else if (System.currentTimeMillis() - it.uploadedAt < 60_000L) return
            }
            val now = System.currentTimeMillis()
            // The same owner is checked at most once per 60 s. The timestamp is set before the
            // token check, so a missing token also waits out the window.
            if (owner == lastRefreshOwner && now - lastRefreshAt < 60_000L) return
            lastRefreshOwner = owner
            lastRefreshAt = now
            ++overrideChecks
        }

        val token = MojangAuth.accessToken() ?: return
        PolyPlusClient.SCOPE.launch {
            fetchLocalOverride(token, owner, checkId)
        }
    }

    internal fun staleHashes(owner: UUID): Set<String> = buildSet {
        // The override's hashes are only included when it belongs to the same owner; the launch
        // skin hash is always added when known.
        override?.takeIf { it.owner == owner }?.let { current ->
            addAll(current.stale)
            current.skin.textureHash?.let(::add)
        }
        LocalAccountSkin.launchSkin()?.textureHash?.let(::add)
    }

    /** Drops any whole-skin override and bumps [changedSkinVersion]. */
    fun clearLocalOverride() {
        synchronized(overrideLock) {
            // Clearing an absent override bumps neither counter.
            if (override == null) return
            override = null
            ++overrideChecks
        }
        changedSkinVersion++
    }

    /** True once the engine has loaded the uploaded skin's texture. Bounded so a bad URL can't hang. */
    internal suspend fun textureLoaded(skin: MojangSkin): Boolean {
        val hash = skin.textureHash ?: return false
        // A timeout counts as not loaded.
        return withTimeoutOrNull(30_000L) { loadTexture(hash, skin) } ?: false
    }

    /**
     * Reads the account's profile for [owner] and, when its skin is not the one the game launched
     * with, shows it in place of the launch skin. A newer check ([checkId] behind [overrideChecks])
     * or an account switch meanwhile wins.
     */
    private suspend fun fetchLocalOverride(token: String, owner: UUID, checkId: Int) {
        val skin = runSuspendCatching { readProfile(token) }.getOrNull() ?: return
        synchronized(overrideLock) {
            if (overrideChecks != checkId || ClientPlatform.localPlayerUuid() != owner) return
            if (skin.textureHash == LocalAccountSkin.launchSkin()?.textureHash) {
                if (override == null) return
                override = null
            } else {
                override = SkinOverride(owner, skin, staleHashes(owner))
            }
            overrideChecks++
        }
        changedSkinVersion++
    }

    /** Waits until the skin library has [hash]'s texture registered (it starts the load when asked). */
    private suspend fun loadTexture(hash: String, skin: MojangSkin): Boolean {
        while (SkinLibrary.texture(hash, skin.url) == null) delay(TEXTURE_POLL_MS)
        return true
    }

    private suspend fun readBack(token: String, previous: String?): MojangSkin? {
        // Up to five reads, each one second apart. The first profile whose hash differs from
        // previous is returned, including one with no hash. Failures are retried, but the loop
        // stops if this coroutine itself was cancelled.
        repeat(5) {
            delay(1000)
            runCatching { readProfile(token) }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .getOrNull()
                ?.takeIf { it.textureHash != previous }
                ?.let { return it }
        }
        return null
    }


    private const val SERVICES_PROFILE = "https://api.minecraftservices.com/minecraft/profile"

    /** Reads the player's active skin, or `null` when there is none or the profile can't be read. */
    private suspend fun readProfile(token: String): MojangSkin? {
        val response: HttpResponse =
            HttpStatement(
                    HttpRequestBuilder().apply {
                        url(SERVICES_PROFILE)
                        with(MojangAuth) { authorize(token) }
                        method = HttpMethod.Get
                    },
                    PolyPlusClient.HTTP,
                )
                .execute()
        // These statuses mean there is no readable profile for this token, so they give null like
        // a missing skin; any other failure throws below.
        when (response.status) {
            HttpStatusCode.NotFound,
            HttpStatusCode.Unauthorized,
            HttpStatusCode.Forbidden -> return null
        }
        if (!response.status.isSuccess()) {
            throw MojangSkinException("Couldn't reach Minecraft's servers.")
        }
        val payload = response.call.body<ServicesProfile>()
        return activeSkin(payload)
    }

    private fun activeSkin(profile: ServicesProfile): MojangSkin? {
        // The first skin marked ACTIVE, in any letter case, with a non-blank URL wins; none gives
        // null.
        val active = profile.skins.firstOrNull { it.state.equals("ACTIVE", ignoreCase = true) && it.url.isNotBlank() }
            ?: return null
        return MojangSkin(secure(active.url), SkinModel.fromSerialized(active.variant))
    }

    private suspend fun ensureSkinChanged(response: HttpResponse) {
        if (response.status.isSuccess()) return
        // A failed body read only leaves the log entry empty, so the rejection is still reported;
        // if the coroutine was cancelled, ensureActive rethrows the cancellation instead of
        // swallowing it.
        val body = runCatching { response.bodyAsText() }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrDefault("")
        // The body is cut to 500 characters so a large error page can't flood the log.
        LOGGER.warn("Minecraft rejected a skin change with {}: {}", response.status.value, body.take(500))
        throw MojangSkinException(rejectionMessage(response.status))
    }

    /**
     * Any status not listed gets the generic message.
     */
    internal fun rejectionMessage(status: HttpStatusCode): String = when (status) {
        HttpStatusCode.Unauthorized -> "Sign in with a Microsoft account to change your Minecraft skin."
        HttpStatusCode.Forbidden -> "Minecraft blocked this skin change. Try again later."
        HttpStatusCode.TooManyRequests -> "Minecraft is limiting skin changes right now. Try again in a minute."
        HttpStatusCode.BadRequest -> "Minecraft couldn't use that skin."
        else -> "Minecraft's servers couldn't change your skin right now."
    }

    /** Accepts dashed or undashed UUIDs. */
    private fun parseUndashed(id: String): UUID? = runCatching {
        // A 32-character id is split 8-4-4-4-12 into dashed form before parsing; an unparsable id
        // gives null instead of throwing.
        if (id.length == 32) UUID.fromString("${id.substring(0, 8)}-${id.substring(8, 12)}-${id.substring(12, 16)}-${id.substring(16, 20)}-${id.substring(20)}")
        else UUID.fromString(id)
    }.getOrNull()

    /**
     * Only http links on textures.minecraft.net are upgraded to https; other URLs pass through
     * unchanged.
     */
    private fun secure(url: String): String =
        if (url.startsWith("http://textures.minecraft.net/")) "https://" + url.removePrefix("http://") else url



    /**
     * Empty defaults let decoding succeed when a response omits a field.
     */
    @Serializable
    private data class NameLookup(val id: String = "")

    @Serializable
    private data class ProfileProperty(val name: String = "", val value: String = "")

    @Serializable
    private data class ServicesProfile(
        val skins: List<ServicesSkin> = emptyList(),
    )



    @Serializable
    private data class ServicesSkin(
        val state: String = "",
        val url: String = "",
        val variant: String = "",
    )

    @Serializable
    private data class SessionProfile(
        val properties: List<ProfileProperty> = emptyList(),
    )

    /** The decoded "textures" property of a session profile: each texture (SKIN, CAPE) by kind. */
    @Serializable
    private data class TexturesPayload(val textures: Map<String, ProfileTexture> = emptyMap())

    @Serializable
    private data class ProfileTexture(val url: String = "", val metadata: Map<String, String> = emptyMap())

}
