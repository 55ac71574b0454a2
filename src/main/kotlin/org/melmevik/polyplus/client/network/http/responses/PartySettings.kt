/*
 * Serializable voice mode and invite policy under snake_case keys; if a key is missing, decoding
 * falls back to the Party and Leader defaults.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartySettings(
        @SerialName("voice_mode")
        val voiceMode: PartyVoiceMode = PartyVoiceMode.Party,
        @SerialName("invite_policy")
        val invitePolicy: PartyInvitePolicy = PartyInvitePolicy.Leader
)
