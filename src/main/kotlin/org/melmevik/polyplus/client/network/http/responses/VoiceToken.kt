/*
 * Decodes a voice session response, mapping snake_case JSON keys to properties; only issuedAt may
 * be absent, defaulting to null.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceToken(
    @SerialName("room_name") val roomName: String,
    @SerialName("client_base_url") val clientBaseUrl: String,
    @SerialName("participant_token") val participantToken: String,
    @SerialName("issued_at") val issuedAt: String? = null,
)
