// Stand-in for the Realms client's set-up-a-new-realm screen (host library, not rebuilt).
package com.mojang.realmsclient.gui.screens

import com.mojang.realmsclient.RealmsMainScreen
import com.mojang.realmsclient.dto.RealmsServer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class RealmsCreateRealmScreen(private val lastScreen: RealmsMainScreen, val server: RealmsServer) :
    Screen(Component.literal("Create realm")) {
    override fun onClose() = Minecraft.getInstance().setScreen(lastScreen)
}
