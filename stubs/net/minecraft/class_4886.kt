// Intermediary name of the Realms client's region ping (stand-in com.mojang.realmsclient.dto.RegionPingResult).
package net.minecraft

typealias class_4886 = com.mojang.realmsclient.dto.RegionPingResult
