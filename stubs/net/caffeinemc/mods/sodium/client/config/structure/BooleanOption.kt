// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): an on/off option.
package net.caffeinemc.mods.sodium.client.config.structure

import net.minecraft.network.chat.Component

class BooleanOption(id: String, name: Component, load: () -> Boolean, save: (Boolean) -> Unit) :
    StatefulOption<Boolean>(id, name, load, save)
