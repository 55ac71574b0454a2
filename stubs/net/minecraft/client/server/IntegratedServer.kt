// Stand-in for Minecraft's singleplayer server (host class, not rebuilt): a server for one save
// folder.
package net.minecraft.client.server

import net.minecraft.server.MinecraftServer

open class IntegratedServer(val folder: String) : MinecraftServer("Server thread")
