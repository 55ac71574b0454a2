/*
 * Holds fixed labels per difficulty. The info property translates a key built from the lowercased
 * constant name, for example Hard gives options.difficulty.hard.info.
 */
package org.melmevik.polyplus.client.gui.screens.world

import java.util.Locale

enum class WorldDifficulty(val label: String) {
    Peaceful("Peaceful"),
    Easy("Easy"),
    Normal("Normal"),
    Hard("Hard");

    val info: String? get() {
        val key = "options.difficulty.${name.lowercase(Locale.ROOT)}.info"
        return tr(key)
    }
}
