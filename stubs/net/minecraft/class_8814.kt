// Intermediary name of a Realms popup notification, RealmsNotification.InfoPopup (stand-in com.mojang.realmsclient.dto.RealmsNotification.InfoPopup).
package net.minecraft

typealias class_8814 = com.mojang.realmsclient.dto.RealmsNotification.InfoPopup
