// Intermediary name of a Realms notice with a link, RealmsNotification.VisitUrl (stand-in com.mojang.realmsclient.dto.RealmsNotification.VisitUrl).
package net.minecraft

typealias class_8205 = com.mojang.realmsclient.dto.RealmsNotification.VisitUrl
