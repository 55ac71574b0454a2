/*
 * Serializable holder whose attributes field decodes to null when missing from the input.
 */
package org.melmevik.polyplus.client.status

import kotlinx.serialization.Serializable

@Serializable
internal data class StatusFeedData(
    val attributes: StatusFeedAttributes? = null,
)
