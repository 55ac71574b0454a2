// Hashed name of the stand-in Minecraft Screen.
package net.minecraft.unmapped

typealias C_85740840 = net.minecraft.client.gui.screens.Screen
