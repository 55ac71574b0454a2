package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** A set bonus a player has active (or a preview would grant): its id and where its effect bundle is. */
@Serializable
data class BonusRef(
    val id: Int,
    /** SHA-256 (lowercase hex) of the effect's bundle archive. */
    val hash: String = "",
    val url: String? = null,
)
