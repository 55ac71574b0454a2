// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): one setting, with its
// id, name, tooltip, performance impact and flags (such as the one asking for a game restart).
package net.caffeinemc.mods.sodium.client.config.structure

import net.caffeinemc.mods.sodium.api.config.option.OptionImpact
import net.minecraft.network.chat.Component

abstract class Option(
    private val id: String,
    private val name: Component,
    private val tooltip: Component? = null,
    private val impact: OptionImpact? = null,
    private val flags: Set<String> = emptySet(),
) {
    fun getName(): Component = name

    fun isEnabled(): Boolean = true

    fun getTooltip(): Component? = tooltip

    fun getImpact(): OptionImpact? = impact

    fun getFlags(): Set<String> = flags

    open fun hasChanged(): Boolean = false
}
