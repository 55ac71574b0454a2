// Intermediary name of the Realms region pinger (stand-in com.mojang.realmsclient.client.Ping).
package net.minecraft

typealias class_4339 = com.mojang.realmsclient.client.Ping
