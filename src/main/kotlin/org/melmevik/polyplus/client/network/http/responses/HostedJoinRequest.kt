/*
 * Holds one join request decoded with kotlinx.serialization, where the JSON keys session_id and
 * expires_at map onto camelCase properties, and expiresAt stays a plain String.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("unused")
data class HostedJoinRequest(
    val id: String,

    @SerialName("session_id")
    val sessionId: String,

    val host: String,
    val player: String,

    @SerialName("expires_at")
    val expiresAt: String,
)
