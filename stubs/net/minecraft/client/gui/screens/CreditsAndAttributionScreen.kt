// Stand-in for Minecraft's credits and attribution screen (host class, not rebuilt): opened over a
// screen, closing it goes back there.
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

class CreditsAndAttributionScreen(private val lastScreen: Screen?) : Screen(Component.translatable("credits_and_attribution.screen.title")) {
    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }
}
