/*
 * Holds voice mode and invite policy settings; each defaults to null, so either can be set alone.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartySettingsRequest(
    @SerialName("voice_mode")
    val voiceMode: PartyVoiceMode? = null,
    @SerialName("invite_policy")
    val invitePolicy: PartyInvitePolicy? = null,
)
