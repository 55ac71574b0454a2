package org.melmevik.polyplus.client.gui.lobbyshell

/** Server slots, optionally including section separators ([grouped]). */
class ServerLayout(val slots: List<ServerSlot>, val grouped: Boolean)
