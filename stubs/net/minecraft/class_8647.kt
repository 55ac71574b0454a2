// Intermediary name of the Realms availability check (stand-in com.mojang.realmsclient.RealmsAvailability).
package net.minecraft

typealias class_8647 = com.mojang.realmsclient.RealmsAvailability
