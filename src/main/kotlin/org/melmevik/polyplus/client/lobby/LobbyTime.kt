/*
 * Chooses the world clock value the lobby shows, in ticks within one day. A followed party clock
 * wins over the configured mode; otherwise each mode maps to a fixed clock, the captured one, a
 * theme-based choice, or the local wall time. Every result is reduced modulo one day so negative
 * or overlong values stay in range.
 */
package org.melmevik.polyplus.client.lobby

import androidx.compose.ui.graphics.luminance
import java.time.LocalTime
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.party.PartyScene

/** Time of day in the lobby. */
enum class LobbyTime(private val label: String) {
    /** Keep the captured clock. */
    CAPTURED("As captured"),
    THEME("Match theme"),
    REAL("Real time"),
    DAY("Day"),
    SUNSET("Sunset"),
    NIGHT("Night"),
    ;

    override fun toString() = label

    companion object {
        // One day on the world clock.
        private const val DAY_TICKS = 24000L

        /**
         * Fixed world clock values used for the Day, Sunset and Night modes.
         */
        private const val DAY_CLOCK = 6000L
        private const val SUNSET_CLOCK = 12500L
        private const val NIGHT_CLOCK = 18000L

        // Clock 0 is 06:00, the dawn second.
        private const val DAY_SECONDS = 86400L
        private const val DAWN_SECOND = 21600L

        // The real time is re-read at most once a minute.
        private const val REAL_CHECK_NANOS = 60_000_000_000L

        // Luminance cutoff between the light and dark theme branches.
        private const val LUMINANCE_MIDPOINT = 0.5f

        /**
         * Cached real-time clock, starting at day before the first read.
         */
        private var realClock = DAY_CLOCK
        private var realCheckedNanos: Long? = null

        /** The clock the lobby holds, given the [captured] one. */
        fun clock(captured: Long): Long {
            val followed = PartyScene.followedClock()
            // Floor modulo keeps a negative followed clock inside 0 to 23999.
            if (followed != null) return followed.mod(DAY_TICKS)
            return when (PolyPlusLobbyConfig.lobbyTime) {
                CAPTURED -> captured
                THEME -> if (lightTheme()) DAY_CLOCK else NIGHT_CLOCK
                REAL -> realClock()
                DAY -> DAY_CLOCK
                SUNSET -> SUNSET_CLOCK
                NIGHT -> NIGHT_CLOCK
            }.mod(DAY_TICKS)
        }

        /** A light page with dark text counts as a light theme; anything else as dark. */
        private fun lightTheme(): Boolean {
            val theme = PolyTheme.active ?: return false
            // With no active theme, the night clock is used.
            return theme.pageBackground.luminance() > LUMINANCE_MIDPOINT
                && theme.textColor.luminance() < LUMINANCE_MIDPOINT
        }

        private fun realClock(): Long {
            val now = System.nanoTime()
            val checked = realCheckedNanos
            // The first call always reads the time; after that it refreshes only when a minute has
            // passed.
            if (checked == null || now - checked >= REAL_CHECK_NANOS) {
                realCheckedNanos = now
                val second = LocalTime.now().toSecondOfDay()
                // At 03:00, second 10800 gives (10800 − 21600) × 24000 / 86400 = −3000, which
                // clock's modulo turns into 21000.
                realClock = (second - DAWN_SECOND) * DAY_TICKS / DAY_SECONDS
            }
            return realClock
        }
    }
}
