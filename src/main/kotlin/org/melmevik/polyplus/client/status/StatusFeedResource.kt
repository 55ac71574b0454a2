package org.melmevik.polyplus.client.status

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a resource in the status feed.
 */
@Serializable
internal data class StatusFeedResource(
    @SerialName("public_name")
    val publicName: String? = null,
    val status: String? = null,
)
