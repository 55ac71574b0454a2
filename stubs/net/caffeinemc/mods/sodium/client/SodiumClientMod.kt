// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): the mod's client
// entry, which holds its options.
package net.caffeinemc.mods.sodium.client

import net.caffeinemc.mods.sodium.client.gui.SodiumOptions

class SodiumClientMod {
    companion object {
        private val options = SodiumOptions()

        @JvmStatic
        fun options(): SodiumOptions = options
    }
}
