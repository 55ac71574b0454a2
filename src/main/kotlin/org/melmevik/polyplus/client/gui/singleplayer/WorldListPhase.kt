package org.melmevik.polyplus.client.gui.singleplayer

/** Where loading the saved-world list stands. */
enum class WorldListPhase { Loading, Ready, Failed }
