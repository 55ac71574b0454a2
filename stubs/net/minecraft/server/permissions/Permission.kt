// Stand-in for Minecraft's permission (host class, not rebuilt): a right that a player holds from the
// given operator level up.
package net.minecraft.server.permissions

class Permission(val level: Int)
