package org.melmevik.polyplus.client.network.http

import kotlinx.serialization.Serializable

/** A page of items with an optional cursor. */
@Serializable
internal data class CursorPage<T>(
    val items: List<T>,
    val cursor: String? = null,
)
