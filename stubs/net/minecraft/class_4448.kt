// Intermediary name of the Realms helpers (stand-in com.mojang.realmsclient.util.RealmsUtil).
package net.minecraft

typealias class_4448 = com.mojang.realmsclient.util.RealmsUtil
