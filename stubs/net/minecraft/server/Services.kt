// Stand-in for Minecraft's bundle of Mojang services (host class, not rebuilt): the session service.
package net.minecraft.server

import com.mojang.authlib.minecraft.MinecraftSessionService

class Services(private val sessionService: MinecraftSessionService) {
    fun sessionService(): MinecraftSessionService = sessionService
}
