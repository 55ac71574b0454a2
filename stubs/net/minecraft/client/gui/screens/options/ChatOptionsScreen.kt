// Stand-in for Minecraft's chat options screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.OptionInstance
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class ChatOptionsScreen(lastScreen: Screen?, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.chat.title")) {
    companion object {
        /** The screen's option list (SettingsGeneralChatAccessor invokes it): the chat options the stand-in Options has. */
        @JvmStatic
        private fun options(options: Options): Array<OptionInstance<*>> = arrayOf(
                options.chatOpacity(), options.textBackgroundOpacity(), options.chatLineSpacing(), options.chatDelay(), options.backgroundForChatOnly(), options.notificationDisplayTime(),
            )
    }
}
