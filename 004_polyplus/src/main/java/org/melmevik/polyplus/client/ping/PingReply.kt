/*
 * Each reply is serialized under its SerialName; NONE is a regular constant, stored as "none" like
 * the others.
 */
package org.melmevik.polyplus.client.ping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A quick reply to an ally's ping. */
@Serializable
enum class PingReply {
    @SerialName("seen") SEEN,
    @SerialName("coming") COMING,
    @SerialName("cant") CANT,
    @SerialName("none") NONE
}
