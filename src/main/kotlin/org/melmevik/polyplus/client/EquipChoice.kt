/*
 * Outcome of resolving a cosmetic variant to equip: a chosen chip, an unknown name with the valid
 * options, an unowned variant, or nothing.
 */
package org.melmevik.polyplus.client

import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi

internal sealed interface EquipChoice {
    data class Chosen(val chip: CosmeticVariantUi) : EquipChoice
    data class NoSuchVariant(val options: List<String>) : EquipChoice
    data class NotOwned(val variant: String) : EquipChoice
    data object Empty : EquipChoice
}
