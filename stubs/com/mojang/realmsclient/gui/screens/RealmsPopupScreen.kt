// Stand-in for the Realms client's "get a realm" popup (host library, not rebuilt): whether a free
// trial is offered, and the screen to return to.
package com.mojang.realmsclient.gui.screens

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class RealmsPopupScreen(private val backgroundScreen: Screen, val trialAvailable: Boolean) :
    Screen(Component.literal(if (trialAvailable) "Start your free trial" else "Buy a realm")) {
    override fun onClose() = Minecraft.getInstance().setScreen(backgroundScreen)
}
