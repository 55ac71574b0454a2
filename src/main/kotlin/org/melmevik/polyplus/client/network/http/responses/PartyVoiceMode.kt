/*
 * Serializes party voice modes by their serializedName strings, delegating to ApiEnumSerializer
 * with every entry and Unknown as fallback.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = PartyVoiceMode.Serializer::class)
enum class PartyVoiceMode(val serializedName: String) {
    Party("party"),
    Proximity("proximity"),
    /**
     * Given to ApiEnumSerializer as the fallback entry.
     */
    Unknown("unknown"),
    ;

    object Serializer :
        KSerializer<PartyVoiceMode> by ApiEnumSerializer(
            "PartyVoiceMode",
            PartyVoiceMode.entries,
            PartyVoiceMode.Unknown,
            PartyVoiceMode::serializedName,
        )
}
