/*
 * Wraps one PlayerStatus, so its status field uses PlayerStatus.Serializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class PlayerStatusBody(val status: PlayerStatus)
