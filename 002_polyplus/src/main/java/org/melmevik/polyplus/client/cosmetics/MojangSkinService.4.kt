package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.internal.StabilityInferred
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import io.ktor.client.call.body

// This file shows part of the object MojangSkinService. This part holds its lock, its skin override
// state and the routine that changes the player's skin and records the override.
// Used here, declared in other parts:
//   private fun tokenFor(owner: UUID): String
//   private suspend fun post(token: String, png: ByteArray, model: SkinModel): HttpResponse
//   private suspend fun readBack(token: String, previous: String?): MojangSkin?
//   suspend fun readProfile(token: String): MojangSkin
//   private fun activeSkin(profile: ServicesProfile): MojangSkin?
//   private suspend fun ensureSkinChanged(response: HttpResponse)
//   private class ServicesProfile
//   class SkinOverride
//   fun staleHashes(owner: UUID): Set<String>
//   var changedSkinVersion: Int
@StabilityInferred(parameters = 1)
object MojangSkinService {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/mojang-skins")

    private val requestLock = Mutex()

    internal val overrideLock = Any()

    @Volatile
    internal var override: SkinOverride? = null

    internal var overrideChecks = 0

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
}
