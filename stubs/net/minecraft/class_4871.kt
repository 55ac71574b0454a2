// Intermediary name of the Realms client's pending invitation (stand-in com.mojang.realmsclient.dto.PendingInvite).
package net.minecraft

typealias class_4871 = com.mojang.realmsclient.dto.PendingInvite
