package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.UUID

import org.melmevik.polyplus.client.cosmetics.MojangSkin
import org.melmevik.polyplus.client.cosmetics.MojangSkinService

/**
 * Points [uuid]'s Mojang account at [link] with [model] and returns the service's result.
 */
internal suspend fun setSkinForUuid(link: String, model: SkinModel, uuid: UUID): Result<MojangSkin?> {
    // The Result is passed back as-is, so callers must check it for failure.
    return MojangSkinService.setSkin(link, model, uuid)
}
