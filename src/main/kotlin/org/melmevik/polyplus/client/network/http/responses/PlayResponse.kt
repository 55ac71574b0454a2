package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Response state of a play request. Serialized by its [serializedName]; unrecognised values map to
 * [Unknown].
 */
@Serializable(with = PlayResponse.Serializer::class)
enum class PlayResponse(val serializedName: String) {
    Joining("joining"),

    Cancelled("cancelled"),

    Busy("busy"),

    Incompatible("incompatible"),

    Joined("joined"),

    Failed("failed"),

    Unknown("unknown");

    /**
     * Unknown is the fallback passed here, so it must remain an entry; any unmatched server string
     * decodes to it instead of throwing.
     */
    object Serializer : KSerializer<PlayResponse> by ApiEnumSerializer(
        "PlayResponse",
        PlayResponse.entries,
        Unknown,
        PlayResponse::serializedName
    )
}
