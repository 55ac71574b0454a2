// Intermediary name of the Realms data fetcher (stand-in com.mojang.realmsclient.gui.RealmsDataFetcher).
package net.minecraft

typealias class_7578 = com.mojang.realmsclient.gui.RealmsDataFetcher
