// Stand-in for Minecraft's sound options screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class SoundOptionsScreen(lastScreen: Screen?, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("options.sounds.title")) {
    /** Legacy (hashed) name of init: lays out the volume sliders (none here). */
    open fun m_41805697() {}

    override fun init() = m_41805697()
}
