// Stand-in for Minecraft's advancements screen (host class, not rebuilt): opened over the pause
// screen under its title, its Done (or closing it) goes back there; no advancement tree is drawn.
package net.minecraft.client.gui.screens.advancements

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AdvancementsScreen(private val lastScreen: Screen?) : Screen(Component.translatable("gui.advancements")) {
    override fun init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onClose() }.bounds(width / 2 - 100, height - 28, 200, 20).build())
    }

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
