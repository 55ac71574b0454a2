package org.melmevik.polyplus.client.gui.screens.world

enum class WorldDifficulty(val label: String) {
    /**
     * Declaration order fixes the ordinals, from Peaceful at 0 to Hard at 3.
     */
    Peaceful("Peaceful"), Easy("Easy"), Normal("Normal"), Hard("Hard");

    /** Optional extra description; none by default. */
    val info: String? get() = null
}
