package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Where a cosmetic is worn; EffectA holds set-bonus effects and EffectB moment effects. */
@Serializable(with = BodySlot.Serializer::class)
enum class BodySlot(val serializedName: String) {
    Hat("hat"),
    Glasses("glasses"),
    Shoulder("shoulder"),
    Backpack("backpack"),
    Tail("tail"),
    Wings("wings"),
    Cape("cape"),
    Boots("boots"),
    LeftHand("left_hand"),
    RightHand("right_hand"),
    Aura("aura"),
    Pet("pet"),
    Nameplate("nameplate"),
    EffectA("effect_a"),
    EffectB("effect_b"),
    Unknown("unknown");

    object Serializer : KSerializer<BodySlot> by ApiEnumSerializer("BodySlot", entries, Unknown, BodySlot::serializedName)

    /** The kind of cosmetic worn in this slot: gloves in either hand, effects in both effect slots. */
    fun cosmeticType(): CosmeticType = when (this) {
        LeftHand, RightHand -> CosmeticType.Glove
        EffectA, EffectB -> CosmeticType.Effect
        else -> CosmeticType.entries.firstOrNull { it.serializedName == serializedName } ?: CosmeticType.Unknown
    }

    companion object {
        /** Every slot a cosmetic can be equipped in: all but [Unknown]. */
        val equippableSlots: List<BodySlot> = entries.filter { it != Unknown }

        fun isEquippableSlot(slot: BodySlot): Boolean = slot != Unknown
    }
}
