package org.melmevik.polyplus.client.status

import kotlinx.serialization.Serializable

/**
 * JSON:API status feed document with its primary data and included resources.
 */
@Serializable
internal data class StatusFeed(
    val data: StatusFeedData? = null,
    val included: List<StatusFeedIncluded> = emptyList(),
)
