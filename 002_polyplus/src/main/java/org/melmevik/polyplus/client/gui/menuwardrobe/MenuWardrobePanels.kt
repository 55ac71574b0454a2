package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private const val MOJANG_CAPE_SCALE = 0.68f
private const val OFFER_COUNT = 2

// Total rail width.
val RailWidth = 232.dp
/**
 * Taller than SlotArtSize: a 40.dp row holding 30.dp art leaves 10.dp of vertical space.
 */
private val SlotRowHeight = 40.dp
private val SlotArtSize = 30.dp
private val RailHeaderHeight = 48.dp
private val BundleRowHeight = 76.dp

// Slot types for the two rail sections, in display order.
private val MAIN_SLOTS: List<CosmeticType> = listOf(
    CosmeticType.Hat, CosmeticType.Cape, CosmeticType.Wings,
    CosmeticType.Aura, CosmeticType.Pet, CosmeticType.Emote,
)
/**
 * Each type is listed in one section only; a type added to both lists would show in both the Main
 * and Accessories groups.
 */
private val ACCESSORY_SLOTS: List<CosmeticType> = listOf(
    CosmeticType.Glasses, CosmeticType.Backpack, CosmeticType.Shoulder,
    CosmeticType.Glove, CosmeticType.Boots,
)

/**
 * Groups the wardrobe rail into the Main and Accessories sections.
 * Only slots allowed for the given online state are kept, and empty groups are dropped.
 */
fun railGroups(
    items: List<CosmeticUiItem>,
    mojangCapes: List<MojangCape>,
    online: Boolean,
): List<RailGroup> = listOf(
    RailGroup("Main", MAIN_SLOTS.filter { railGroupsAllowed(online, it) }.map { railGroupsSlot(items, mojangCapes, it) }),
    RailGroup("Accessories", ACCESSORY_SLOTS.filter { railGroupsAllowed(online, it) }.map { railGroupsSlot(items, mojangCapes, it) }),
).filter { it.slots.isNotEmpty() }
