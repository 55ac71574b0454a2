package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.emotes.EmoteWheels

/** The emote wheel as the wardrobe's wheel mode fills it: the active wheel of [EmoteWheels]. */
object ClientEmoteWheel {
    /** An emote on the wheel, by its emote id. */
    class Entry(val variantId: Int)

    val emotes: List<Entry> get() = EmoteWheels.slots().filterNotNull().map(::Entry)

    /** Puts [item]'s emote into [slot] of the active wheel; false when there is no such slot. */
    fun place(item: CosmeticUiItem, slot: Int): Boolean {
        if (slot !in 0 until EmoteWheels.SLOT_COUNT) return false
        EmoteWheels.assign(EmoteWheels.activeIndex, slot, item.groupId)
        return true
    }
}
