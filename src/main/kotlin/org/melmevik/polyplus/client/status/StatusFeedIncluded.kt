/*
 * Serializable entry pairing a type string with StatusFeedResource attributes; either decodes to
 * null when missing.
 */
package org.melmevik.polyplus.client.status

import kotlinx.serialization.Serializable

@Serializable
internal data class StatusFeedIncluded(
    val type: String? = null,
    val attributes: StatusFeedResource? = null,
)
