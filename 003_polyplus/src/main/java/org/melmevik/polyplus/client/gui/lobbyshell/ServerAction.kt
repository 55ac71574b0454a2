/*
 * Holds a menu action paired with an optional rotation, null by default.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.oneconfig.api.ui.v1.components.MenuAction

internal class ServerAction(val item: MenuAction, val rotation: Float? = null)
