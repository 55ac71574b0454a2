package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Records a changed Mojang cape on the live-sync outfit. A blank outfit instead adopts the
 * current look.
 */
internal suspend fun onMojangCapeChanged(capeId: String?) {
    val active = OutfitLibrary.liveSyncTarget() ?: return
    if (!active.blank) {
        // Skip the patch when the cape is unchanged, so no redundant request is sent.
        if (active.mojangCapeId == capeId) return
        OutfitLibrary.patch(active.id, buildJsonObject {
            put("mojang_cape_id", capeId)
        })
        return
    }

    // A failed adopt is only logged at debug level and is not passed to the caller.
    OutfitLibrary.adoptLive(active).exceptionOrNull()?.let {
        OutfitLibrary.LOGGER.debug("Could not adopt the current look into outfit {}: {}", active.id, it.message)
    }
}
