package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.unmapped.C_06007608
import net.minecraft.unmapped.C_29144146
import org.melmevik.polyplus.client.host.HostWorldManager

internal object MultiplayerPlatform {
    /**
     * Bounds for a LAN port; 65535 is the largest TCP port number.
     */
    const val PORT_MIN = 1024
    const val PORT_MAX = 65535

    /**
     * An unpublished server reports port 0; the port is never editable and stopping is never
     * offered.
     */
    fun state(server: C_29144146): MultiplayerState = MultiplayerState(
        published = server.m_15599393(),
        port = if (server.m_15599393()) server.m_49387054() else 0,
        portEditable = false,
        canStop = false,
        guestCommands = guestOf(server),
        forceMode = forceOf(server),
    )

    /** No port is suggested; always 0. */
    fun suggestedPort(): Int = 0

    /** Always reports the port as available. */
    fun portAvailable(port: Int): Boolean = true

    /** Nothing to refresh. */
    fun refreshPermissions(server: C_29144146) {}

    /** Applies guest commands, force mode and, if requested, opening to LAN. */
    fun apply(server: C_29144146, changes: WorldOptionsChanges) {
        // Null fields leave that setting unchanged; LAN is applied last, after guest and force
        // settings.
        changes.guestCommands?.let { setGuest(server, it) }
        changes.forceMode?.let { setForce(server, it) }
        changes.lan?.let { setLan(server, it) }
    }

    private fun setLan(server: C_29144146, change: LanChange) {
        // A change with open = false does nothing; this path never closes LAN.
        if (change.open) HostWorldManager.hostCurrentWorldLan(C_06007608.C_36868821.m_02741293(change.mode), change.guestCommands, change.port)
    }

    // Guest commands aren't read or written here: the getter reports unknown and the setter does nothing.
    private fun guestOf(server: C_29144146): Boolean? = null
    private fun setGuest(server: C_29144146, on: Boolean) {}

    private fun forceOf(server: C_29144146): Boolean? = server.m_48379517()
    private fun setForce(server: C_29144146, on: Boolean) = server.m_48305540(on)
}
