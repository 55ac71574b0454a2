/*
 * a sealed set of chips, each with a string key.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

internal sealed interface PinChip {
    val key: String
}
