// Intermediary name of the stand-in Minecraft CreditsAndAttributionScreen.
package net.minecraft

typealias class_8219 = net.minecraft.client.gui.screens.CreditsAndAttributionScreen
