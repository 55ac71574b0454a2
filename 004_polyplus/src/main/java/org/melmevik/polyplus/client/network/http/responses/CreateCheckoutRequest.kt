/*
 * Serializable checkout request carrying a player, a list of product strings, and an optional
 * buyer that defaults to null.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class CreateCheckoutRequest(
  val player: String,
  val products: List<String>,
  val buyer: String? = null,
)
