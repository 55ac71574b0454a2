// Intermediary name of the Realms create-realm screen (stand-in com.mojang.realmsclient.gui.screens.RealmsCreateRealmScreen).
package net.minecraft

typealias class_4390 = com.mojang.realmsclient.gui.screens.RealmsCreateRealmScreen
