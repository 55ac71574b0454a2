package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** A cosmetic's kind, with the heading the wardrobe and marketplace show for it. */
@Serializable(with = CosmeticType.Serializer::class)
enum class CosmeticType(val serializedName: String, val displayName: String) {
    Hat("hat", "Headwear"),
    Glasses("glasses", "Glasses"),
    Shoulder("shoulder", "Shoulderwear"),
    Backpack("backpack", "Backwear"),
    Wings("wings", "Wings"),
    Cape("cape", "Capes"),
    Glove("glove", "Gloves"),
    Boots("boots", "Boots"),
    Aura("aura", "Aura"),
    Pet("pet", "Pet"),
    Nameplate("nameplate", "Nameplates"),
    Effect("effect", "Effects"),
    Emote("emote", "Emote"),
    Unknown("unknown", "Other");

    object Serializer : KSerializer<CosmeticType> by ApiEnumSerializer("CosmeticType", entries, Unknown, CosmeticType::serializedName)

    /** The words a store search matches for this kind: its id and its heading. */
    val searchTerms: List<String> get() = listOf(serializedName, displayName)

    /** The slot a cosmetic of this kind goes in when none is named (Glove has two hands: none). */
    fun defaultSlot(): BodySlot? =
        BodySlot.entries.firstOrNull { it != BodySlot.Unknown && it.serializedName == serializedName }
}
