// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): the holder of
// the config Sodium builds from every mod's options as it starts. This program never starts Sodium, so it
// stays empty until one is handed in.
package net.caffeinemc.mods.sodium.client.config

import net.caffeinemc.mods.sodium.client.config.structure.Config

object ConfigManager {
    @JvmField
    var CONFIG: Config? = null
}
