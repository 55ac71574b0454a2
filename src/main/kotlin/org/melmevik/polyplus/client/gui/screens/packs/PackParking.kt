package org.melmevik.polyplus.client.gui.screens.packs

import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Holds a Packs session while its screen is away, so it can be picked up again when the user returns to it.
 * A session that is replaced, or that isn't returned to, is abandoned.
 */
internal object PackParking {
    private var parked: PackSession? = null

    fun park(session: PackSession) {
        val displaced = parked
        // Identity check, so parking the session that is already parked doesn't abandon it.
        if (displaced != null && displaced !== session) displaced.abandon()
        parked = session
    }

    fun take(): PackSession? {
        val session = parked ?: return null
        // Cleared before the check, so a parked session is handed out or abandoned only once.
        parked = null
        if (!session.returningTo(ClientPlatform.currentScreen())) {
            session.abandon()
            return null
        }
        return session
    }
}
