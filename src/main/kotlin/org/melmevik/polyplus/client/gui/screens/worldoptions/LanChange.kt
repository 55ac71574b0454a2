package org.melmevik.polyplus.client.gui.screens.worldoptions

/** A request to open the running world to other players over LAN. */
class LanChange(
    val open: Boolean,
    val port: Int,
    val mode: Int,
    val guestCommands: Boolean,
)
