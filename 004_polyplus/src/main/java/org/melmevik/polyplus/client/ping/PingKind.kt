/*
 * Each constant is serialized under the lowercase name in its SerialName, so renaming a constant
 * leaves the stored form unchanged.
 */
package org.melmevik.polyplus.client.ping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The five things a player can mark. */
@Serializable
enum class PingKind {
    @SerialName("go") GO,
    @SerialName("enemy") ENEMY,
    @SerialName("look") LOOK,
    @SerialName("loot") LOOT,
    @SerialName("danger") DANGER
}
