// Intermediary name of the Realms invite screen (stand-in com.mojang.realmsclient.gui.screens.configuration.RealmsInviteScreen).
package net.minecraft

typealias class_4395 = com.mojang.realmsclient.gui.screens.configuration.RealmsInviteScreen
