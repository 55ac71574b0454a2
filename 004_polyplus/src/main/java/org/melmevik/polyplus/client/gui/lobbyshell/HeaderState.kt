package org.melmevik.polyplus.client.gui.lobbyshell

/** A category header's state in one frame. */
private class HeaderState(
    val open: Boolean,
    val checked: Boolean?,
    val inert: Boolean,
)
