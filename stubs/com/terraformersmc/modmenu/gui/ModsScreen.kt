// Stand-in for Mod Menu's mod list screen (another mod, not rebuilt): the screen its button opens,
// over the screen it was opened from, which it goes back to when closed. It lists nothing itself.
package com.terraformersmc.modmenu.gui

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class ModsScreen(val parent: Screen) : Screen(Component.literal("Mods")) {
    override fun onClose() {
        client.setScreen(parent)
    }
}
