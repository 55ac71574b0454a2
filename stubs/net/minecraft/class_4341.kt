// Intermediary name of the Realms client (stand-in com.mojang.realmsclient.client.RealmsClient).
package net.minecraft

typealias class_4341 = com.mojang.realmsclient.client.RealmsClient
