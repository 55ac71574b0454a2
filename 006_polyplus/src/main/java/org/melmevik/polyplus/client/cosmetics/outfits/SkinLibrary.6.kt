package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.MojangSkin
import org.melmevik.polyplus.client.utils.ClientPlatform

object SkinLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/skins")

    @Volatile
    private var loadedFor: UUID? = null

    /**
     * Serialises recordings, so two concurrent uploads can't both pass the limit check.
     */
    private val recordLock = Mutex()

    /** Who recorded last and when; written under [recordLock]. */
    @Volatile
    private var lastRecordOwner: UUID? = null
    @Volatile
    private var lastRecordAt = 0L

    /**
     * Upload a brand-new custom skin, record it, and move to it.
     */
    private suspend fun uploadAndRecord(
        name: String,
        upload: suspend (UUID) -> Result<MojangSkin?>,
    ): Result<PlayerSkinInfo> {
        val owner = ClientPlatform.localPlayerUuid()
        setBusy(true)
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
                skin.textureHash?.let { setWornHash(owner to it) }
                record(skin, name = name, accountUuid = owner, move = true)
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
            setBusy(false)
        }
    }

}
