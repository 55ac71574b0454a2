package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** A player the signed-in account has blocked. */
@Serializable
data class BlockedPlayer(val player: String)
