// Intermediary name of the Realms client's online players by realm (stand-in com.mojang.realmsclient.dto.RealmsServerPlayerLists).
package net.minecraft

typealias class_4881 = com.mojang.realmsclient.dto.RealmsServerPlayerLists
