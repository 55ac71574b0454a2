// Intermediary name of the stand-in Minecraft IntegratedServer.
package net.minecraft

typealias class_1132 = net.minecraft.client.server.IntegratedServer
