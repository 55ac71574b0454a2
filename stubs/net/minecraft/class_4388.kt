// Intermediary name of the Realms realm settings screen (stand-in com.mojang.realmsclient.gui.screens.configuration.RealmsConfigureWorldScreen).
package net.minecraft

typealias class_4388 = com.mojang.realmsclient.gui.screens.configuration.RealmsConfigureWorldScreen
