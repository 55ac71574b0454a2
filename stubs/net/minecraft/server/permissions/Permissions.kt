// Stand-in for Minecraft's named permissions (host class, not rebuilt): the command rights of the
// gamemaster (operator level 2) and owner (level 4) levels.
package net.minecraft.server.permissions

object Permissions {
    @JvmField
    val COMMANDS_GAMEMASTER = Permission(2)

    @JvmField
    val COMMANDS_OWNER = Permission(4)
}
