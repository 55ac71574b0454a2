// Stand-in for the Realms client's error screen (host library, not rebuilt): the service's error
// message and a button back to the screen before.
package com.mojang.realmsclient.gui.screens

import com.mojang.realmsclient.exception.RealmsServiceException
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.AlertScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class RealmsGenericErrorScreen(exception: RealmsServiceException, nextScreen: Screen) :
    AlertScreen({ Minecraft.getInstance().setScreen(nextScreen) }, Component.literal("Realms"), exception.realmsError.errorMessage())
