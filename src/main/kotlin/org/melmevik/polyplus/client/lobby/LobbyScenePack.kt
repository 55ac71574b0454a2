package org.melmevik.polyplus.client.lobby

import kotlinx.serialization.Serializable

/**
 * Metadata of a lobby scene pack.
 */
@Serializable
data class LobbyScenePack(
    val id: String,
    val name: String,
    val size: Long = 0,
    val hash: String = "",
    val format: Int = 0,
    val fullHash: String = "",
)
