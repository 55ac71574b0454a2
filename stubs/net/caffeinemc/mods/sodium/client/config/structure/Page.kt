// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): a named page of
// a mod's options.
package net.caffeinemc.mods.sodium.client.config.structure

import net.minecraft.network.chat.Component

abstract class Page(private val name: Component) {
    fun name(): Component = name

    open fun groups(): List<OptionGroup> = emptyList()
}
