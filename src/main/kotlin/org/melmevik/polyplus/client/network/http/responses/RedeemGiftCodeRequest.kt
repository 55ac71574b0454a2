/*
 * Carries one gift code, serialized as a single-field JSON object.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class RedeemGiftCodeRequest(
    val code: String
)
