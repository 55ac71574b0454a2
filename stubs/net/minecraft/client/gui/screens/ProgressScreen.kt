// Stand-in for Minecraft's progress screen (host class, not rebuilt): shown while a long task runs.
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

open class ProgressScreen(private val clearScreenAfterStop: Boolean) : Screen(Component.translatable("menu.working")) {
    override fun shouldCloseOnEsc(): Boolean = false
}
