package org.melmevik.polyplus.client.gui.singleplayer

/** The Singleplayer page's tabs, each a filter of the saved worlds (SingleplayerWorld.matches). */
enum class WorldFilter(val label: String) {
    All("All"),
    Survival("Survival"),
    Creative("Creative"),
    Hardcore("Hardcore"),
}
