// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): how much an option
// costs in frame rate, by name.
package net.caffeinemc.mods.sodium.api.config.option

import net.minecraft.network.chat.Component

enum class OptionImpact(private val key: String) {
    LOW("low"), MEDIUM("medium"), HIGH("high"), VARIES("varies");

    fun getName(): Component = Component.translatable("sodium.option_impact.$key")
}
