// Stand-in for Minecraft's superflat preset (host record, not rebuilt): the item shown for it and
// its settings.
package net.minecraft.world.level.levelgen.flat

import net.minecraft.core.Holder
import net.minecraft.world.item.Item

class FlatLevelGeneratorPreset(private val displayItem: Holder<Item>, private val settings: FlatLevelGeneratorSettings) {
    fun displayItem(): Holder<Item> = displayItem

    fun settings(): FlatLevelGeneratorSettings = settings

    /** Intermediary names of [displayItem] and [settings]. */
    fun comp_559(): Holder<Item> = displayItem()
    fun comp_560(): FlatLevelGeneratorSettings = settings()
}
