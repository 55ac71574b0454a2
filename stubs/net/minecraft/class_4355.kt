// Intermediary name of the Realms service failure (stand-in com.mojang.realmsclient.exception.RealmsServiceException).
package net.minecraft

typealias class_4355 = com.mojang.realmsclient.exception.RealmsServiceException
