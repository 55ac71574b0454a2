package org.melmevik.polyplus.client.gui.screens.world

/** An action row: icon, label and optional detail. */
class WorldAction(val icon: String, val label: String, val detail: String?, val danger: Boolean = false, val enabled: Boolean = true, val onClick: () -> Unit)
