package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.class_642
import org.melmevik.polyplus.client.PolyPlusRecentServers

/** The name a server row is shown under, built from the server's name and address. */
val class_642.shownName: String
    get() = PolyPlusRecentServers.listLabel(field_3752, field_3761)
