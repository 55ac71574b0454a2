package org.melmevik.polyplus.client.gui.screens.packs

/** An action offered for an online pack: its icon, its label, and what it runs. */
class PackOnlineAction(
    val icon: String,
    val label: String,
    val run: () -> Unit,
)
