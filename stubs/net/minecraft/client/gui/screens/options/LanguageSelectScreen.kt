// Stand-in for Minecraft's language screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.language.LanguageManager
import net.minecraft.network.chat.Component

open class LanguageSelectScreen(lastScreen: Screen?, options: Options, languageManager: LanguageManager) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.language.title"))
