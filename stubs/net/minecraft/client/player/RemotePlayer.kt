// Stand-in for Minecraft's remote player (host class, not rebuilt): another player a client shows.
package net.minecraft.client.player

import com.mojang.authlib.GameProfile
import net.minecraft.client.multiplayer.ClientLevel

open class RemotePlayer(level: ClientLevel, profile: GameProfile) : AbstractClientPlayer(level, profile)
