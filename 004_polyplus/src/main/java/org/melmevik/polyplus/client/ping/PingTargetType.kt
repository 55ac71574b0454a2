/*
 * Kinds of thing a ping can target, each serialized by kotlinx as its lowercase name, such as
 * "block".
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
