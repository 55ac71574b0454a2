// Intermediary name of a realm's state, RealmsServer.State (stand-in com.mojang.realmsclient.dto.RealmsServer.State).
package net.minecraft

typealias class_4320 = com.mojang.realmsclient.dto.RealmsServer.State
