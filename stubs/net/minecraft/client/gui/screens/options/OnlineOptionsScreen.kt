// Stand-in for Minecraft's online options screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to; the friends-privacy prompt's texts and the update it sends
// (SettingsGeneralOnlineAccessor reads them).
package net.minecraft.client.gui.screens.options

import java.util.function.Consumer
import net.minecraft.client.Minecraft
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class OnlineOptionsScreen(lastScreen: Screen?, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.online.title")) {
    companion object {
        private val FRIENDS_CONFIRM_TITLE: Component = Component.translatable("options.online.friends.confirm.title")
        private val FRIENDS_CONFIRM_MESSAGE: Component = Component.translatable("options.online.friends.confirm.message")
        private val FRIENDS_CONFIRM_TURN_ON: Component = Component.translatable("options.online.friends.confirm.turn_on")
        private val FRIENDS_CONFIRM_TURN_OFF: Component = Component.translatable("options.online.friends.confirm.turn_off")

        /**
         * Sends the account's friends settings to Mojang's services and hands back whether they were saved:
         * the stand-in host has no account service, so they never are.
         */
        @JvmStatic
        private fun applyFriendSettings(minecraft: Minecraft, friendsListEnabled: Boolean, allowFriendRequests: Boolean, onResult: Consumer<Boolean>) =
            onResult.accept(false)
    }
}
