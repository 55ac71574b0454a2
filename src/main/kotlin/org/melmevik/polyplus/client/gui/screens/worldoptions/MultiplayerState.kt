package org.melmevik.polyplus.client.gui.screens.worldoptions

/** Live multiplayer state mirrored from the running server. */
internal class MultiplayerState(
    val published: Boolean,
    val port: Int,
    val portEditable: Boolean,
    val canStop: Boolean,
    val guestCommands: Boolean?,
    val forceMode: Boolean?,
)
