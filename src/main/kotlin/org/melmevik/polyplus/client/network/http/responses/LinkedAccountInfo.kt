/*
 * Decodes one linked external account from JSON; snake_case keys map onto properties, and a
 * missing username becomes null.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkedAccountInfo(
    val provider: String,
    @SerialName("provider_user_id") val providerUserId: String,
    val username: String? = null,
    @SerialName("linked_at") val linkedAt: String,
)
