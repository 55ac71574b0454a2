// Stand-in for Minecraft's Open to LAN screen (host class, not rebuilt): opened over the pause
// screen, its Cancel (or closing it) goes back there; it publishes no world (no LAN here).
package net.minecraft.client.gui.screens

import net.minecraft.client.gui.components.Button
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component

class ShareToLanScreen(private val lastScreen: Screen?) : Screen(Component.translatable("lanServer.title")) {
    override fun init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL) { onClose() }.bounds(width / 2 + 5, height - 28, 150, 20).build())
    }

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
