/*
 * Holds a button's label, optional mod string, enabled flag and press callback.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

internal class ServerListModButton(val label: String, val mod: String?, val enabled: Boolean, val press: () -> Unit)
