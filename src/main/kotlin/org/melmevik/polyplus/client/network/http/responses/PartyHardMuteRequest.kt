/*
 * Serializable body carrying one required flag, named hard_muted in JSON, with no default value.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartyHardMuteRequest(
    @SerialName("hard_muted")
    val hardMuted: Boolean
)
