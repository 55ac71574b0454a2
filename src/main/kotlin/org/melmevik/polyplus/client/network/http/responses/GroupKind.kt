package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** A conversation: a direct message thread, a group chat or a party's chat. */
@Serializable(with = GroupKind.Serializer::class)
enum class GroupKind(val serializedName: String) {
    Dm("dm"),
    Group("group"),
    Party("party"),
    Unknown("unknown");

    object Serializer : KSerializer<GroupKind> by ApiEnumSerializer("GroupKind", entries, Unknown, GroupKind::serializedName)
}
