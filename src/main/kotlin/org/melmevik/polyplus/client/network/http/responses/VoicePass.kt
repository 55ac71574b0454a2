package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A signed pass that proves party membership to voice peers, and when it lapses (ISO-8601). */
@Serializable
data class VoicePass(val pass: String, @SerialName("expires_at") val expiresAt: String? = null)
