// Stand-in for the Realms client's realm settings screen (host library, not rebuilt): which realm it
// configures and the Realms screen to go back to.
package com.mojang.realmsclient.gui.screens.configuration

import com.mojang.realmsclient.RealmsMainScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class RealmsConfigureWorldScreen(private val lastScreen: RealmsMainScreen, val serverId: Long) :
    Screen(Component.literal("Configure realm")) {
    override fun onClose() = Minecraft.getInstance().setScreen(lastScreen)
}
