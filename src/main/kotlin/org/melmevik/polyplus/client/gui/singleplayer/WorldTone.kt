package org.melmevik.polyplus.client.gui.singleplayer

/** How much a world's status or tag calls for attention: shown plain, as a warning, or as a danger. */
enum class WorldTone { Neutral, Warning, Danger }
