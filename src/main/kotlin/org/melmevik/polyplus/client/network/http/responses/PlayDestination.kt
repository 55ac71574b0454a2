/*
 * Holds one play destination read from an HTTP response; only kind and name have no default, so
 * the JSON may leave out the others.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayDestination(
    val kind: PlayDestinationKind,
    val address: String? = null,
    val name: String,
    @SerialName("mc_version") val mcVersion: String? = null,
    val loader: String? = null,
    val mods: List<String> = emptyList(),
)
