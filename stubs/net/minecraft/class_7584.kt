// Intermediary name of a Realms fetch subscription, DataFetcher.Subscription (stand-in com.mojang.realmsclient.gui.task.DataFetcher.Subscription).
package net.minecraft

typealias class_7584 = com.mojang.realmsclient.gui.task.DataFetcher.Subscription
