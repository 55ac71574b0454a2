/*
 * Represents a player status as an enum whose entries each carry a lowercase wire string, handing
 * serialization to ApiEnumSerializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = PlayerStatus.Serializer::class)
enum class PlayerStatus(val serializedName: String) {
    Online("online"),
    Offline("offline"),
    Unknown("unknown");

    /**
     * The class annotation binds this object, so every PlayerStatus property is encoded through
     * it.
     */
    object Serializer : KSerializer<PlayerStatus> by ApiEnumSerializer(
        name = "PlayerStatus",
        values = entries,
        unknownValue = Unknown,
        serializedName = PlayerStatus::serializedName,
    )
}
