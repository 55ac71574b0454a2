// Stand-in for Minecraft's world list screen (host class, not rebuilt).
package net.minecraft.client.gui.screens.worldselection

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

open class SelectWorldScreen(private val lastScreen: Screen?) : Screen(Component.translatable("selectWorld.title")) {
    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
