package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel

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

    private val overrideLock = Any()

    /**
     * Volatile so a write made on one thread is visible to readers on other threads without taking
     * a lock.
     */
    @Volatile
    private var override: SkinOverride? = null
    private var overrideChecks = 0

    private var lastRefreshOwner: UUID? = null
    private var lastRefreshAt = 0L

    /**
     * Skin change counter kept in Compose state, so readers recompose when it changes.
     */
    var changedSkinVersion: Int by mutableIntStateOf(0)
        private set

    /**
     * The download runs inside the block handed to change, on Dispatchers.IO, so the blocking URL
     * read stays off the caller's thread; a malformed url throws from that block.
     */
    suspend fun setSkin(url: String, model: SkinModel, owner: UUID): Result<MojangSkin> =
        change(model, owner) { withContext(Dispatchers.IO) { URI(url).toURL().readBytes() } }

    /**
     * Passes the given bytes unchanged, so the two entry points differ only in where the PNG comes
     * from.
     */
    suspend fun uploadSkin(png: ByteArray, model: SkinModel, owner: UUID): Result<MojangSkin> =
        change(model, owner) { png }

    /**
     * Reads the skin the signed-in account is currently wearing from its profile.
     */
    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
    suspend fun activeSkin(): Result<MojangSkin> = runCatching {
        // With no access token the call fails with the signed-out message and never reads the
        // profile.
        val token = MojangAuth.accessToken() ?: throw MojangSkinException(SIGNED_OUT_MESSAGE)
        readProfile(token)
    }.onFailure {
        // A cancellation of this coroutine itself is rethrown instead of being returned as a failure.
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

}
