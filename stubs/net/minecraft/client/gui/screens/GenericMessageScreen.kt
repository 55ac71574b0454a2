// Stand-in for Minecraft's plain message screen (host class, not rebuilt): shows its title (the
// world-loading and startup messages).
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

open class GenericMessageScreen(title: Component) : Screen(title) {
    override fun shouldCloseOnEsc(): Boolean = false
}
