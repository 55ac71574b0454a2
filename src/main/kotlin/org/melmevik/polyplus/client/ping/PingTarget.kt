/*
 * Describes a ping's target: a type plus optional identifiers that default to null; entityId
 * serializes as "entity_id".
 */
package org.melmevik.polyplus.client.ping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PingTarget(
    val type: PingTargetType,
    val id: String? = null,
    val entity: String? = null,
    @SerialName("entity_id") val entityId: Int? = null,
)
