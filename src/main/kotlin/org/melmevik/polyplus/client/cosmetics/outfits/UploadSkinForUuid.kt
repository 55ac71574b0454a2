package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.UUID

import org.melmevik.polyplus.client.cosmetics.MojangSkin
import org.melmevik.polyplus.client.cosmetics.MojangSkinService

/**
 * Uploads [png] with [model] as the skin of [uuid] and returns the service's result.
 */
internal suspend fun uploadSkinForUuid(png: ByteArray, model: SkinModel, uuid: UUID): Result<MojangSkin?> {
    // The Result is passed back as-is, so callers must check it for failure.
    return MojangSkinService.uploadSkin(png, model, uuid)
}
