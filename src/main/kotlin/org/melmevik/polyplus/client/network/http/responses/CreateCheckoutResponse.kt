/*
 * Serializable checkout reply holding a URL string, with completed defaulting to false when not
 * supplied.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class CreateCheckoutResponse(
  val url: String,
  val completed: Boolean = false,
)
