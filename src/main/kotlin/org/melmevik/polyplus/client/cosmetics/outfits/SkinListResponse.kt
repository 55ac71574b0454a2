/*
 * Skin list payload, where absent fields default to an empty list and a limit of 128.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.serialization.Serializable

@Serializable
data class SkinListResponse(
    val skins: List<SkinResponse> = emptyList(),
    val limit: Int = 128,
)
