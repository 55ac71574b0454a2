/*
 * Wraps one privacy level as a JSON object with a single privacy field.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class SharedEmotePrivacyBody(
    val privacy: SharedEmotePrivacy,
)
