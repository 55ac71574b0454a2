// Intermediary name of the Realms saved state (stand-in com.mojang.realmsclient.util.RealmsPersistence).
package net.minecraft

typealias class_4432 = com.mojang.realmsclient.util.RealmsPersistence
