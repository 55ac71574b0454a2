// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): an option drawn as a
// button that opens a screen of its own.
package net.caffeinemc.mods.sodium.client.config.structure

import java.util.function.Consumer
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class ExternalButtonOption(id: String, name: Component, private val open: Consumer<Screen>) : Option(id, name) {
    fun getCurrentScreenConsumer(): Consumer<Screen> = open
}
