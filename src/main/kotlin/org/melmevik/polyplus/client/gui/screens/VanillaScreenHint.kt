package org.melmevik.polyplus.client.gui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.PolyPlusScreensConfig

/**
 * Hint banner shown on vanilla screens a limited number of times. Each [claim]
 * consumes one of [PolyPlusScreensConfig.vanillaHintShows] — once that counter
 * hits [VANILLA_HINT_MAX] the banner stays hidden.
 *
 * "Dismiss" is an immediate way to turn it off without waiting for the counter
 * to tick all the way down — it just burns the remaining shows.
 */
object VanillaScreenHint {
    /** How many vanilla screens we'll show the banner on before giving up. */
    private const val VANILLA_HINT_MAX: Int = 3

    /** True once the user hit "Dismiss" in the current session. */
    var dismissed by mutableStateOf(false)
        private set

    /**
     * Consume a show. Returns true if the banner should render on this screen,
     * false if we've already exhausted the quota.
     */
    fun claim(): Boolean {
        // Uses >= so a stored count above the max still hides the banner.
        if (PolyPlusScreensConfig.vanillaHintShows >= VANILLA_HINT_MAX) return false
        PolyPlusScreensConfig.vanillaHintShows += 1
        // A failed save is ignored; the show still counts in memory for this session.
        runCatching { PolyPlusScreensConfig.save() }
        return true
    }

    fun dismiss() {
        dismissed = true
        // Setting the counter to the max makes every later claim return false.
        PolyPlusScreensConfig.vanillaHintShows = VANILLA_HINT_MAX
        runCatching { PolyPlusScreensConfig.save() }
    }
}
