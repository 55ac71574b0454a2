/*
 * Serializable body holding exactly one PlayerStatus under the key status.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class PlayerStatusBody(
    val status: PlayerStatus,
)
