// Stand-in for Minecraft's font options screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.OptionInstance
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class FontOptionsScreen(lastScreen: Screen?, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.font.title")) {
    companion object {
        /** The screen's option list (SettingsInputFontAccessor invokes it): the stand-in Options has none of them. */
        @JvmStatic
        private fun options(options: Options): Array<OptionInstance<*>> = emptyArray()
    }
}
