// Intermediary name of the Realms availability kind, RealmsAvailability.Type (stand-in com.mojang.realmsclient.RealmsAvailability.Type).
package net.minecraft

typealias class_8649 = com.mojang.realmsclient.RealmsAvailability.Type
