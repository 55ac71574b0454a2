package org.melmevik.polyplus.client.ping

import org.melmevik.polyplus.libs.serialization.SerialName
import org.melmevik.polyplus.libs.serialization.Serializable

/**
 * Encoded as the lowercase SerialName strings, so renaming constants keeps the format.
 */
@Serializable
enum class PingTargetType {
    @SerialName("block") BLOCK,
    @SerialName("entity") ENTITY,
    @SerialName("player") PLAYER,
    @SerialName("item") ITEM
}
