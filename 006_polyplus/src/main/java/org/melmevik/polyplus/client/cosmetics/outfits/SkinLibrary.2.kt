package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.utils.ClientPlatform

public object SkinLibrary {
    private val recordLock: Mutex = Mutex()

    // -- record the live skin -------------------------------------------------

    /** Records the account's current skin. */
    public suspend fun recordCurrent(background: Boolean = false): Result<PlayerSkinInfo> =
        recordShared(fresh = false, background = background)

    // -- add from image / url / username --------------------------------------

    /** Uploads a PNG and applies it to the account. */
    public suspend fun addFromBytes(png: ByteArray, name: String?, model: SkinModel): Result<PlayerSkinInfo> {
        if (!OutfitApi.allowed()) return unavailable()
        // The PNG is decoded on the IO dispatcher before anything is uploaded, so bytes that fail
        // to decode return that error and nothing is sent.
        val invalid = runCatching<Unit> { withContext(Dispatchers.IO) { decodeSkinBytes(png) } }
            // A cancellation of this coroutine itself is rethrown rather than reported.
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .exceptionOrNull()
        if (invalid != null) return Result.failure(invalid)
        return uploadAndRecord(name) { uuid -> uploadBytes(uuid, png, model) }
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
        return uploadAndRecord(name) { uuid -> uploadUrl(uuid, clean, model) }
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
        setBusy(true)
        return try {
            // The record runs under recordLock, so it never overlaps another record. The busy flag
            // is cleared in finally, even when recording fails or is cancelled.
            recordLock.withLock { record(skin, name, ClientPlatform.localPlayerUuid()) }
        } finally {
            setBusy(false)
        }
    }

    /**
     * Allows 1 to 16 letters, digits or underscores; input is trimmed before matching.
     */
    private val USERNAME_PATTERN = Regex("^[A-Za-z0-9_]{1,16}$")
}
