/*
 * A plain value type for one gem purchase tier; bonus defaults to null.
 */
package org.melmevik.polyplus.client.cosmetics

data class NexGemsTier(
    val id: String,
    val name: String,
    val gems: Int,
    val priceUsd: Double,
    val priceLabel: String,
    val bonus: String? = null
)
