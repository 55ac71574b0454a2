package org.melmevik.polyplus.client.status

import org.melmevik.polyplus.libs.serialization.Serializable

/**
 * The null default lets decoding accept an entry that has no attributes field.
 */
@Serializable
data class StatusFeedData(
    val attributes: StatusFeedAttributes? = null,
)
