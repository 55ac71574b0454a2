package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Reason for a rejection. Serialized by its [serializedName]; unrecognised values map to [Unknown].
 */
@Serializable(with = PlayReason.Serializer::class)
enum class PlayReason(val serializedName: String) {
    /**
     * The Kotlin names can be renamed freely, but the strings are wire values; editing one stops
     * it matching what the server sends.
     */
    Version("version"),
    Unreachable("unreachable"),
    Mods("mods"),
    Full("full"),
    Kicked("kicked"),
    Other("other"),
    Unknown("unknown");

    object Serializer : KSerializer<PlayReason> by ApiEnumSerializer(
        "PlayReason",
        PlayReason.entries,
        Unknown,
        PlayReason::serializedName
    )
}
