/*
 * Serializable member location; fields missing from the input decode as a Menu kind with null key
 * and display.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class MemberLocation(
    val kind: LocationKind = LocationKind.Menu,
    val key: String? = null,
    val display: String? = null,
)
