// Stand-in for Minecraft's set of a player's permissions (host class, not rebuilt): those of its
// operator level (0: none).
package net.minecraft.server.permissions

class PermissionSet(val level: Int) {
    fun hasPermission(permission: Permission): Boolean = level >= permission.level
}
