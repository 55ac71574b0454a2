// Stand-in for Minecraft's game menu (host class, not rebuilt): whether it shows the menu, and the
// vanilla buttons (back to game, options, open to LAN, leave), laid out as the game does; Options…
// opens the options screen through Minecraft.setScreen.
package net.minecraft.client.gui.screens

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.network.chat.Component

open class PauseScreen(private val showPauseMenu: Boolean) :
    Screen(Component.translatable(if (showPauseMenu) "menu.game" else "menu.paused")) {
    fun showsPauseMenu(): Boolean = showPauseMenu

    /** Intermediary name of [showsPauseMenu]. */
    fun method_53558(): Boolean = showsPauseMenu()

    override fun isPauseScreen(): Boolean = showPauseMenu

    override fun init() {
        if (!showPauseMenu) return
        val left = width / 2 - 102
        var y = height / 4 + 8
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame")) { minecraft?.setScreen(null) }.bounds(left, y + 16, 204, 20).build())
        y += 24
        addRenderableWidget(Button.builder(Component.translatable("menu.options")) { client.setScreen(OptionsScreen(this, client.options)) }.bounds(left, y + 72, 98, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan")) {}.bounds(left + 106, y + 72, 98, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu")) { minecraft?.loadLevel(null, "menu.returnToMenu") }.bounds(left, y + 96, 204, 20).build())
    }
}
