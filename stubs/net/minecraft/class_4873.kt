// Intermediary name of the Realms client's ping report (stand-in com.mojang.realmsclient.dto.PingResult).
package net.minecraft

typealias class_4873 = com.mojang.realmsclient.dto.PingResult
