package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Scene a member is in. [kind] and [id] are required; the other fields are optional.
 */
@Serializable
data class MemberScene(
    val kind: SceneKind,
    val id: String,
    val fallback: String = "",
    val clock: Int = 0,
    @SerialName("mc_version") val mcVersion: String = "",
)
