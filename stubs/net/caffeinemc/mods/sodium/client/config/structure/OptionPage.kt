// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): a page whose
// option groups the settings screen draws.
package net.caffeinemc.mods.sodium.client.config.structure

import net.minecraft.network.chat.Component

class OptionPage(name: Component, private val groups: List<OptionGroup>) : Page(name) {
    override fun groups(): List<OptionGroup> = groups
}
