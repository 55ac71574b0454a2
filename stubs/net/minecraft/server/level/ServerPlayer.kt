// Stand-in for Minecraft's server-side player (host class, not rebuilt): a player connected to a server.
package net.minecraft.server.level

import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player

open class ServerPlayer : Player(EntityType.PLAYER)
