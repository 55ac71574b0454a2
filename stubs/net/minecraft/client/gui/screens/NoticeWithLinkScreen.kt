// Stand-in for Minecraft's notice screen with a link (host class, not rebuilt): the symlinked-world
// warning, whose button goes back to the screen that asked.
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

class NoticeWithLinkScreen(title: Component, private val message: Component, private val onClose: Runnable) : Screen(title) {
    override fun onClose() = onClose.run()

    companion object {
        @JvmStatic
        fun createWorldSymlinkWarningScreen(onClose: Runnable): Screen = NoticeWithLinkScreen(
            Component.translatable("symlink_warning.title.world"),
            Component.translatable("symlink_warning.message.world", "https://aka.ms/MinecraftSymLinks"),
            onClose,
        )
    }
}
