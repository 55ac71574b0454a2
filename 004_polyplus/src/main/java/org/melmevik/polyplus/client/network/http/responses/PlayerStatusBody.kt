package org.melmevik.polyplus.client.network.http.responses

import org.melmevik.polyplus.libs.serialization.Serializable

/**
 * status decodes through PlayerStatus.Serializer, which is named on the enum's annotation.
 */
@Serializable
data class PlayerStatusBody(val status: PlayerStatus)
