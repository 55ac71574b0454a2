package org.melmevik.polyplus.client.gui.lobbyshell

/** A category header's state in one frame. */
internal class HeaderState(
    val open: Boolean,
    val checked: Boolean?,
    val inert: Boolean,
)
