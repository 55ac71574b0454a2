// Intermediary name of the Realms client's world slot settings (stand-in com.mojang.realmsclient.dto.RealmsWorldOptions).
package net.minecraft

typealias class_4883 = com.mojang.realmsclient.dto.RealmsWorldOptions
