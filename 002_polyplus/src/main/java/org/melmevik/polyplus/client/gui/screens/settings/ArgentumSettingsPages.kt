/*
 * Declares a singleton holding one register function with an empty body.
 */
package org.melmevik.polyplus.client.gui.screens.settings

object ArgentumSettingsPages {
    fun register() {}
}
