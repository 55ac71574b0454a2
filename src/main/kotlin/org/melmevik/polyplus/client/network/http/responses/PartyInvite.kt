/*
 * Models one party invite as decoded from an HTTP response, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the defaults: Pending status, null timestamps, party size 1.
 */
@Serializable
data class PartyInvite(
    val id: String,
    @SerialName("party_id")
    val partyId: String,
    val sender: String,
    val recipient: String,
    val status: PartyInviteStatus = PartyInviteStatus.Pending,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    @SerialName("party_size")
    val partySize: Int = 1,
)
