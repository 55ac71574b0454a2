package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.MojangSkin
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SkinLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/skins")

    @Volatile
    private var loadedFor: UUID? = null

    // Last failed attempt per owner and texture hash, used to hold back background retries.
    private val recordFailures = ConcurrentHashMap<Pair<UUID, String>, RecordFailure>()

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
}
