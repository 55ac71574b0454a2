/*
 * Serializable pair of a string id and a username.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class PlayerLookupResponse(
    val id: String,
    val username: String
)
