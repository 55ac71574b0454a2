// Stand-in for Minecraft's controls screen (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to; its mouse settings button opens that screen
// through Minecraft.setScreen.
package net.minecraft.client.gui.screens.options.controls

import net.minecraft.client.OptionInstance
import net.minecraft.client.Options
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.options.MouseSettingsScreen
import net.minecraft.client.gui.screens.options.OptionsSubScreen
import net.minecraft.network.chat.Component

open class ControlsScreen(lastScreen: Screen?, options: Options) :
    OptionsSubScreen(lastScreen, options, Component.translatable("controls.title")) {
    override fun init() {
        addRenderableWidget(Button.builder(Component.translatable("options.mouse_settings")) { client.setScreen(MouseSettingsScreen(this, client.options)) }
            .bounds(width / 2 - 155, height / 6, 150, 20).build())
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onClose() }.bounds(width / 2 - 100, height / 6 + 144, 200, 20).build())
    }

    companion object {
        /** The screen's option list (SettingsInputControlsAccessor invokes it). */
        @JvmStatic
        private fun options(options: Options): Array<OptionInstance<*>> =
            arrayOf(options.toggleCrouch(), options.toggleSprint(), options.toggleAttack(), options.toggleUse())
    }
}
