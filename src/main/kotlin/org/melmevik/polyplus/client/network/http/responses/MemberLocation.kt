package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/**
 * Descriptor of where a member is: a [kind] with an optional [key] and [display] text.
 */
@Serializable
data class MemberLocation(
    val kind: LocationKind = LocationKind.Menu,
    val key: String? = null,
    val display: String? = null,
)
