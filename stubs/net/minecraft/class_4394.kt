// Intermediary name of the Realms error screen (stand-in com.mojang.realmsclient.gui.screens.RealmsGenericErrorScreen).
package net.minecraft

typealias class_4394 = com.mojang.realmsclient.gui.screens.RealmsGenericErrorScreen
