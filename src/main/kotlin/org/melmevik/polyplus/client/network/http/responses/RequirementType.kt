/*
 * Lists requirement kinds with their wire names, serialized through a custom serializer instead of
 * by enum constant name.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = RequirementType.Serializer::class)
enum class RequirementType(val serializedName: String) {
    Playtime("playtime"),
    ChatMessages("chat_messages"),
    Friends("friends"),
    HostWorld("host_world"),
    LinkedAccount("linked_account"),
    Unknown("unknown");

    /**
     * Every KSerializer call delegates to an ApiEnumSerializer built from the serial name, all
     * entries, Unknown and each entry's serializedName.
     */
    object Serializer : KSerializer<RequirementType> by ApiEnumSerializer(
        "RequirementType", entries, Unknown, RequirementType::serializedName
    )
}
