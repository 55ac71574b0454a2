package org.melmevik.polyplus.client.gui.screens.settings

/**
 * Holds no state, so register may be called any number of times.
 */
object SodiumSettingsPages {
    /** Registration hook; currently does nothing. */
    fun register() {}
}
