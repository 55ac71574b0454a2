package org.melmevik.polyplus.client.network.http.responses

import org.melmevik.polyplus.libs.serialization.SerialName
import org.melmevik.polyplus.libs.serialization.Serializable

/**
 * hard_muted has no default, so it must always be supplied, including when decoding.
 */
@Serializable
data class PartyHardMuteRequest(
    @SerialName("hard_muted")
    val hardMuted: Boolean
)
