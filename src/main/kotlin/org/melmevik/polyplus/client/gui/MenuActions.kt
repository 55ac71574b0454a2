package org.melmevik.polyplus.client.gui

import net.minecraft.client.multiplayer.ServerData

/**
 * The actions a menu pane can request from its host screen.
 */
internal class MenuActions(
    val singleplayer: () -> Unit,
    val openWorld: (String) -> Unit,
    val multiplayer: () -> Unit,
    val realms: (() -> Unit)?,
    val settings: () -> Unit,
    val mods: () -> Unit,
    /** Flips between windowed and fullscreen. */
    val fullscreen: () -> Unit,
    /** Closes the client. */
    val quit: () -> Unit,
    val connect: (ServerData) -> Unit,
)
