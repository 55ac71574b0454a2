// Intermediary name of the Realms availability result, RealmsAvailability.Result (stand-in com.mojang.realmsclient.RealmsAvailability.Result).
package net.minecraft

typealias class_8648 = com.mojang.realmsclient.RealmsAvailability.Result
