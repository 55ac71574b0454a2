// Stand-in for Minecraft's game menu (host class, not rebuilt): whether it shows the menu, and the
// vanilla buttons (back to game, advancements, statistics, options, open to LAN, leave), laid out as the game does;
// Advancements and Statistics open their screens, Options… the options screen and Open to LAN the LAN screen through Minecraft.setScreen, leaving goes through the saving screen to the title screen. With Confirm Disconnect installed, its mixin
// is asked before leaving, as it is merged into the game's button.
package net.minecraft.client.gui.screens

import dev.microcontrollers.confirmdisconnect.mixin.PauseScreenMixin
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.achievement.StatsScreen
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.network.chat.Component
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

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
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements")) { client.setScreen(AdvancementsScreen(this)) }.bounds(left, y + 16, 98, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("gui.stats")) { client.setScreen(StatsScreen(this)) }.bounds(left + 106, y + 16, 98, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.options")) { client.setScreen(OptionsScreen(this, client.options)) }.bounds(left, y + 72, 98, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan")) { client.setScreen(ShareToLanScreen(this)) }.bounds(left + 106, y + 72, 98, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu")) { leave() }.bounds(left, y + 96, 204, 20).build())
    }

    private fun leave() {
        val ci = CallbackInfo("onDisconnect", true)
        if (FabricLoader.getInstance().isModLoaded("confirmdisconnect")) PauseScreenMixin.onDisconnect(ci)
        if (!ci.isCancelled) leaveWorld(minecraft ?: return)
    }

    companion object {
        /** As the game leaves: the world told, the saving (or progress) screen, then the title screen. */
        fun leaveWorld(game: Minecraft) {
            val local = game.isLocalServer
            game.level?.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE)
            if (local) game.disconnectWithSavingScreen() else game.disconnectWithProgressScreen()
            game.setScreen(if (local) TitleScreen() else JoinMultiplayerScreen(TitleScreen()))
        }
    }
}
