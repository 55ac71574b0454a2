package org.melmevik.polyplus.client.gui.singleplayer

/** A short fact about a saved world shown as a badge on its card ("Hardcore", "Locked", ...). */
data class WorldTag(val label: String, val tone: WorldTone)
