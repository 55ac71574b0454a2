/*
 * Lists reward kinds and their wire names, serialized the same way as RequirementType.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = RewardType.Serializer::class)
enum class RewardType(val serializedName: String) {
    Cosmetic("cosmetic"),
    Coupon("coupon"),
    External("external"),
    Unknown("unknown");

    /**
     * All KSerializer calls delegate to ApiEnumSerializer, given "RewardType", the entries,
     * Unknown and serializedName.
     */
    object Serializer : KSerializer<RewardType> by ApiEnumSerializer(
        "RewardType", entries, Unknown, RewardType::serializedName
    )
}
