// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): a page that opens a
// screen of its own, handed the screen it opens over.
package net.caffeinemc.mods.sodium.client.config.structure

import java.util.function.Consumer
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class ExternalPage(name: Component, private val open: Consumer<Screen>) : Page(name) {
    fun currentScreenConsumer(): Consumer<Screen> = open
}
