/*
 * Holds the status feed's optional aggregate state and announcement attributes.
 */
package org.melmevik.polyplus.client.status

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let either key be missing without failing decoding.
 */
@Serializable
internal data class StatusFeedAttributes(
    @SerialName("aggregate_state") val aggregateState: String? = null,
    val announcement: String? = null,
)
