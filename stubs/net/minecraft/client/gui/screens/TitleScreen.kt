// Stand-in for Minecraft's vanilla title screen (host class, not rebuilt): its buttons, laid out as
// the game does, open the world list, the server list and the options through Minecraft.setScreen, or
// quit; on the legacy client its init is m_41805697, which lays out its legacy buttons (none here).
package net.minecraft.client.gui.screens

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import net.minecraft.network.chat.Component

class TitleScreen : Screen(Component.literal("Minecraft")) {
    override fun init() {
        val left = width / 2 - 100
        val y = height / 4 + 48
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer")) { client.setScreen(SelectWorldScreen(this)) }.bounds(left, y, 200, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer")) { client.setScreen(JoinMultiplayerScreen(this)) }.bounds(left, y + 24, 200, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.options")) { client.setScreen(OptionsScreen(this, client.options)) }.bounds(left, y + 72 + 12, 98, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.quit")) { client.stop() }.bounds(left + 102, y + 72 + 12, 98, 20).build())
        m_41805697()
    }

    /** Legacy (hashed) name of the title screen's init (initGui). */
    fun m_41805697() {
        buttons.clear()
    }
}
