/*
 * Serializable member scene; kind and id must be present, while fallback, clock and mcVersion
 * default to empty or zero.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * mcVersion is read from and written to the serialized field mc_version.
 */
@Serializable
data class MemberScene(
    val kind: SceneKind,
    val id: String,
    val fallback: String = "",
    val clock: Int = 0,
    @SerialName("mc_version") val mcVersion: String = "",
)
