// Stand-in for Minecraft's options sub-screen base (host class, not rebuilt): a sub-screen of the options screen,
// opened over a screen, which closing it returns to.
package net.minecraft.client.gui.screens.options

import net.minecraft.client.Options
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class OptionsSubScreen(protected val lastScreen: Screen?, options: Options, title: Component) : Screen(title),
    org.melmevik.polyplus.mixin.client.access.SettingsOptionsSubScreenAccessor {
    /** SettingsOptionsSubScreenAccessor's field, as Mixin merges it into the game's class. */
    override fun `polyplus$lastScreen`(): Screen? = lastScreen

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
