package org.melmevik.polyplus.client.gui.screens.world

/** The game modes on offer. */
enum class WorldGameMode(val label: String, private val key: String) {
    /**
     * The second value fills selectWorld.gameMode.<key>.line1 and line2; info trims the gap when
     * one line is empty.
     */
    Survival("Survival", "survival"),
    Hardcore("Hardcore", "hardcore"),
    Creative("Creative", "creative"),
    Spectator("Spectator", "spectator");

    /** Description of this mode, joined from vanilla's two translated lines. */
    val info: String get() = "${tr("selectWorld.gameMode.$key.line1")} ${tr("selectWorld.gameMode.$key.line2")}".trim()
}
