// Stand-in for Minecraft's "You died!" screen (host class, not rebuilt).
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

open class DeathScreen(private val causeOfDeath: Component?, private val hardcore: Boolean) :
    Screen(Component.translatable(if (hardcore) "deathScreen.title.hardcore" else "deathScreen.title")) {
    override fun shouldCloseOnEsc(): Boolean = false
}
