package org.melmevik.polyplus.client.network.http

import kotlinx.serialization.Serializable

/** A page of items with an optional cursor. */
@Serializable
data class CursorPage<T>(
    val items: List<T>,
    val cursor: String? = null,
)
