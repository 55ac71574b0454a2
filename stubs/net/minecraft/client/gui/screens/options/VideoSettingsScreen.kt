// Stand-in for Minecraft's video settings screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to; its three option lists (SettingsVideoAccessor invokes their builders).
package net.minecraft.client.gui.screens.options

import net.minecraft.client.Minecraft
import net.minecraft.client.OptionInstance
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class VideoSettingsScreen(lastScreen: Screen?, minecraft: Minecraft, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.videoTitle")) {
    companion object {
        /** The display options the stand-in's Options has: the frame rate limit and vsync (no GUI scale or brightness). */
        @JvmStatic
        private fun displayOptions(options: Options): Array<OptionInstance<*>> = arrayOf(options.method_42524(), options.method_42433())

        @JvmStatic
        private fun qualityOptions(options: Options): Array<OptionInstance<*>> = arrayOf(
            options.mipmapLevels(), options.textureFiltering(), options.maxAnisotropyBit(), options.improvedTransparency(), options.cloudRange(),
        )

        @JvmStatic
        private fun preferenceOptions(options: Options): Array<OptionInstance<*>> = arrayOf(options.bobView())
    }
}
