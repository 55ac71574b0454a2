package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.design.ui.components.MenuAction

/** A context-menu entry for a server tile or Realm row, with an optional icon [rotation]. */
class ServerAction(
    val item: MenuAction,
    val rotation: Float? = null,
)
