// Intermediary name of the Realms main screen (stand-in com.mojang.realmsclient.RealmsMainScreen).
package net.minecraft

typealias class_4325 = com.mojang.realmsclient.RealmsMainScreen
