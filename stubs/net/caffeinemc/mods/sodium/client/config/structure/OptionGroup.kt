// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): a titled group of
// options on a page.
package net.caffeinemc.mods.sodium.client.config.structure

import net.minecraft.network.chat.Component

class OptionGroup(private val name: Component?, private val options: List<Option>) {
    fun name(): Component? = name

    fun options(): List<Option> = options
}
