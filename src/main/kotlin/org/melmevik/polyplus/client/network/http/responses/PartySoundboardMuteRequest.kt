/*
 * Serializable payload with one required muted flag, which has no default.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class PartySoundboardMuteRequest(
    val muted: Boolean
)
