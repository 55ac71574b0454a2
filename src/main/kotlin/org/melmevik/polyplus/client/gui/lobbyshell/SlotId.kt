package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * Key of a slot and whether it is full.
 */
internal class SlotId(val key: String, val full: Boolean)
