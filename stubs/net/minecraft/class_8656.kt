// Intermediary name of the Realms get-a-realm popup (stand-in com.mojang.realmsclient.gui.screens.RealmsPopupScreen).
package net.minecraft

typealias class_8656 = com.mojang.realmsclient.gui.screens.RealmsPopupScreen
