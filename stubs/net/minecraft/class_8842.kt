// Intermediary name of a realm's version compatibility, RealmsServer.Compatibility (stand-in com.mojang.realmsclient.dto.RealmsServer.Compatibility).
package net.minecraft

typealias class_8842 = com.mojang.realmsclient.dto.RealmsServer.Compatibility
