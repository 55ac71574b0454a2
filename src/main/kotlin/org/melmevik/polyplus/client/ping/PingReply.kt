/*
 * Lists the replies a player can give to a ping, each serialized as a short lowercase string.
 */
package org.melmevik.polyplus.client.ping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PingReply {
    @SerialName("seen") SEEN,
    @SerialName("coming") COMING,
    @SerialName("cant") CANT,
    @SerialName("none") NONE
}
