/*
 * Decodes the backend's relationship string through ApiEnumSerializer, so any string but "friend"
 * becomes Unknown instead of failing a Friend entry.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** How a listed player relates to the signed-in account. */
@Serializable(with = RelationshipKind.Serializer::class)
enum class RelationshipKind(val serializedName: String) {
    Friend("friend"),
    Unknown("unknown");

    object Serializer : KSerializer<RelationshipKind> by ApiEnumSerializer("RelationshipKind", entries, Unknown, RelationshipKind::serializedName)
}
