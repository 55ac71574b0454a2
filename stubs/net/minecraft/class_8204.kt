// Intermediary name of the Realms client's notification (stand-in com.mojang.realmsclient.dto.RealmsNotification).
package net.minecraft

typealias class_8204 = com.mojang.realmsclient.dto.RealmsNotification
