// Stand-in for Minecraft's video settings screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.Minecraft
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class VideoSettingsScreen(lastScreen: Screen?, minecraft: Minecraft, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.videoTitle"))
