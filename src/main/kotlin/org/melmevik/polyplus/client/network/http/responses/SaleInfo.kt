/*
 * Decodes sale details from JSON; each field has a default, so missing keys still decode, and
 * ends_at becomes a nullable endsAt.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaleInfo(
    val price: Float = 0f,
    val discount: Float = 0f,
    val percent: Int = 0,
    val name: String = "",
    @SerialName("ends_at")
    val endsAt: String? = null,
)
