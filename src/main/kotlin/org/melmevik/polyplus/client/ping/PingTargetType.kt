/*
 * Names the kinds of thing a ping can target, each serialized as its lowercase name, e.g.
 * "player".
 */
package org.melmevik.polyplus.client.ping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PingTargetType {
    @SerialName("block") BLOCK,
    @SerialName("entity") ENTITY,
    @SerialName("player") PLAYER,
    @SerialName("item") ITEM
}
