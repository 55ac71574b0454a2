package org.melmevik.polyplus.api.lobby

import org.jetbrains.annotations.ApiStatus

/** A snapshot of a running lobby. */
@ApiStatus.Experimental
@JvmRecord
data class LobbyState(
    /** [LobbyApi.API_VERSION]. */
    val apiVersion: Int,
    /** The active scene id. */
    val sceneId: String,
    /** The account revealed by the party. */
    val reveal: String,
    val elapsedSeconds: Double,
    val clock: Long,
    val self: Avatar,
    val others: List<Avatar>
)
