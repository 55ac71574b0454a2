/*
 * Lists the game modes offered at world creation, each with a fixed label and a key for its
 * translated description.
 */
package org.melmevik.polyplus.client.gui.screens.world

enum class WorldGameMode(val label: String, private val key: String) {
    Survival("Survival", "survival"),
    Hardcore("Hardcore", "hardcore"),
    Creative("Creative", "creative"),
    Spectator("Spectator", "spectator");

    /**
     * Translated again on every read.
     */
    val info: String get() = tr("selectWorld.gameMode.$key.info")
}
