// Stand-in for Minecraft's controls screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options.controls

import net.minecraft.client.OptionInstance
import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.options.OptionsSubScreen
import net.minecraft.network.chat.Component

open class ControlsScreen(lastScreen: Screen?, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("controls.title")) {
    companion object {
        /** The screen's option list (SettingsInputControlsAccessor invokes it). */
        @JvmStatic
        private fun options(options: Options): Array<OptionInstance<*>> =
            arrayOf(options.toggleCrouch(), options.toggleSprint(), options.toggleAttack(), options.toggleUse())
    }
}
