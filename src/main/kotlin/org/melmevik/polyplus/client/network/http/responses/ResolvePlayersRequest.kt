/*
 * Serializable body carrying player id strings under the key ids.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class ResolvePlayersRequest(
    val ids: List<String>,
)
