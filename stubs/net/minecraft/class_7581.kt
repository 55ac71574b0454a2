// Intermediary name of the Realms periodic fetcher (stand-in com.mojang.realmsclient.gui.task.DataFetcher).
package net.minecraft

typealias class_7581 = com.mojang.realmsclient.gui.task.DataFetcher
