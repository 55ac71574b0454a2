package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** A friend of the signed-in account: [player] is their id, [since] when they became friends. */
@Serializable
data class Friend(
    val player: String,
    val kind: RelationshipKind,
    val since: String,
    val online: Boolean = false,
    val status: PlayerStatus = PlayerStatus.Unknown,
)
