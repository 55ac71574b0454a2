/*
 * A kotlinx.serialization data holder with one player string, encoded under the key "player".
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class PartyPlayerRequest(
        val player: String
)
