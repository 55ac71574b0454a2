// Stand-in for Sodium (another mod, not served; the settings code reaches it by reflection only): Sodium's own video
// settings screen (not rebuilt: a plain titled screen that closes back to the one it opened over).
package net.caffeinemc.mods.sodium.client.gui

import net.caffeinemc.mods.sodium.client.config.structure.OptionPage
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class VideoSettingsScreen private constructor(private val parent: Screen?) : Screen(Component.translatable("options.videoTitle")) {
    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }

    companion object {
        @JvmStatic
        fun createScreen(parent: Screen?, page: OptionPage): Screen = VideoSettingsScreen(parent)

        @JvmStatic
        fun createScreen(parent: Screen?): Screen = VideoSettingsScreen(parent)
    }
}
