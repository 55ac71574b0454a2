// Stand-in for Minecraft's level loading screen (host class, not rebuilt): the screen shown while a
// world's terrain loads, with the reason it was opened for.
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

class LevelLoadingScreen(val reason: Reason) : Screen(Component.translatable("connect.joining")) {
    enum class Reason { OTHER }
}
