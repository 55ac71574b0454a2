// Hashed name of the stand-in Minecraft IntegratedServer.
package net.minecraft.unmapped

typealias C_29144146 = net.minecraft.client.server.IntegratedServer
