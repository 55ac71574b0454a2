/*
 * Reads and changes the LAN hosting state of the integrated server for the world options page.
 * state turns the server into a MultiplayerState, apply writes back the non-null fields of a
 * WorldOptionsChanges, and refreshPermissions pushes each connected player's current permission
 * level and command tree to them.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.client.server.IntegratedServer
import net.minecraft.util.HttpUtil
import net.minecraft.world.level.GameType
import org.melmevik.polyplus.client.host.HostWorldManager

object MultiplayerPlatform {

    /**
     * Inclusive port range: ports below 1024 are privileged on most systems, and 65535 is the
     * highest 16-bit port.
     */
    const val PORT_MIN: Int = 1024
    const val PORT_MAX: Int = 65535

    internal fun state(server: IntegratedServer): MultiplayerState = MultiplayerState(
        server.isPublished,
        // A world not open to LAN has no port yet: the one the game would offer.
        if (server.isPublished) server.port else suggestedPort(),
        true,
        true,
        guestOf(server),
        forceOf(server),
    )

    fun suggestedPort(): Int = HttpUtil.getAvailablePort()

    fun portAvailable(port: Int): Boolean = HttpUtil.isPortAvailable(port)

    fun refreshPermissions(server: IntegratedServer) {
        val players = server.playerList
        // Each player gets their permission level and a fresh command tree, so the client's
        // command list matches the level now in force.
        for (p in players.players) {
            players.sendPlayerPermissionLevel(p)
            server.commands.sendCommands(p)
        }
    }

    /**
     * A null field is left untouched. The LAN change runs last, after guest commands and forced
     * mode are set.
     */
    fun apply(server: IntegratedServer, changes: WorldOptionsChanges) {
        changes.guestCommands?.let { setGuest(server, it) }
        changes.forceMode?.let { setForce(server, it) }
        changes.lan?.let { setLan(server, it) }
    }

    private fun setLan(server: IntegratedServer, change: LanChange) {
        // Any LAN change first closes a published world, so a new port or mode takes effect by
        // reopening. With open false, the world just stays closed.
        if (server.isPublished) server.unpublishServer()
        if (change.open) {
            HostWorldManager.hostCurrentWorldLan(
                GameType.byId(change.mode),
                change.guestCommands,
                change.port,
            )
        }
    }

    private fun guestOf(server: IntegratedServer): Boolean? = server.guestCommandAccess

    private fun setGuest(server: IntegratedServer, on: Boolean) {
        server.setGuestCommandAccess(on)
    }

    private fun forceOf(server: IntegratedServer): Boolean? = server.forceGameMode()

    private fun setForce(server: IntegratedServer, on: Boolean) {
        server.setForceGameMode(on)
    }
}
