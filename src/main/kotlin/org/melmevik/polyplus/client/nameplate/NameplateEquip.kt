package org.melmevik.polyplus.client.nameplate

/** A worn nameplate cosmetic: its bundle plus the selected variant. */
class NameplateEquip(
    val cosmeticId: Int,
    val bundle: NameplateBundle,
    val variantKey: String?,
)
