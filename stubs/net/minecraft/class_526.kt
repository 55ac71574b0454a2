// Intermediary name of the stand-in Minecraft SelectWorldScreen.
package net.minecraft

typealias class_526 = net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
