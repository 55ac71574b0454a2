/*
 * Describes one requirement's progress; every field has a default, so absent JSON fields decode as
 * Unknown, 0, null or false.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

@Serializable
data class RequirementProgress(
    val type: RequirementType = RequirementType.Unknown,
    val target: Long = 0L,
    val current: Long? = null,
    val met: Boolean = false,
    val provider: String? = null
)
