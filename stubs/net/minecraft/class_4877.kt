// Intermediary name of the Realms client's realm record (stand-in com.mojang.realmsclient.dto.RealmsServer).
package net.minecraft

typealias class_4877 = com.mojang.realmsclient.dto.RealmsServer
