// Stand-in for Minecraft's options sub-screen base (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class OptionsSubScreen(protected val lastScreen: Screen?, options: Options, title: Component) : Screen(title) {
    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
