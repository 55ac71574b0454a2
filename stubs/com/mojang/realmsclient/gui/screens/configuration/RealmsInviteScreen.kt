// Stand-in for the Realms client's invite-a-player screen (host library, not rebuilt): the realm and
// the screens to return to.
package com.mojang.realmsclient.gui.screens.configuration

import com.mojang.realmsclient.dto.RealmsServer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class RealmsInviteScreen(val configureScreen: RealmsConfigureWorldScreen, private val lastScreen: Screen, val serverData: RealmsServer) :
    Screen(Component.literal("Invite player")) {
    override fun onClose() = Minecraft.getInstance().setScreen(lastScreen)
}
