package org.melmevik.polyplus.client.gui

import net.minecraft.unmapped.C_91543234

/** The actions the menu's buttons run. */
private class MenuActions(
    val singleplayer: () -> Unit,
    val openWorld: (String) -> Unit,
    val multiplayer: () -> Unit,
    val realms: (() -> Unit)?,
    val settings: () -> Unit,
    val mods: () -> Unit,
    val fullscreen: () -> Unit,
    val quit: () -> Unit,
    val connect: (C_91543234) -> Unit,
)
