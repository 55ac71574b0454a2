package org.melmevik.polyplus.client.lobby

import androidx.compose.ui.graphics.luminance
import java.time.LocalTime
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.party.PartyScene

enum class LobbyTime(private val label: String) {
    CAPTURED("As captured"),
    THEME("Match theme"),
    REAL("Real time"),
    DAY("Day"),
    SUNSET("Sunset"),
    NIGHT("Night");

    override fun toString(): String = label

    internal companion object {
        private const val DAY_TICKS = 24000L
        private const val DAY_CLOCK = 6000L
        private const val SUNSET_CLOCK = 12500L
        private const val NIGHT_CLOCK = 18000L

        // Luminance threshold between dark and light themes.
        private const val LUMINANCE_MIDPOINT = 0.5f
        // Read the wall clock at most once a minute.
        private const val REAL_CHECK_NANOS = 60_000_000_000L
        // Seconds in a real day, and the real second of day (06:00) that maps to clock 0.
        private const val DAY_SECONDS = 86_400L
        private const val DAWN_SECOND = 21_600L

        // Last clock derived from the wall clock, refreshed by realClock().
        private var realClock = DAY_CLOCK
        private var realCheckedNanos: Long? = null

        /** The clock to render for [captured]. A followed party scene's clock wins; otherwise the
         *  configured [LobbyTime] decides. */
        fun clock(captured: Long): Long {
            val followed = PartyScene.followedClock()
            // floorMod keeps every result in 0 until DAY_TICKS, even for negative clocks.
            if (followed != null) return Math.floorMod(followed, DAY_TICKS)
            return Math.floorMod(
                when (PolyPlusLobbyConfig.lobbyTime) {
                    CAPTURED -> captured
                    THEME -> if (lightTheme()) DAY_CLOCK else NIGHT_CLOCK
                    REAL -> realClock()
                    DAY -> DAY_CLOCK
                    SUNSET -> SUNSET_CLOCK
                    NIGHT -> NIGHT_CLOCK
                }, DAY_TICKS
            )
        }

        private fun lightTheme(): Boolean {
            // With no active theme, THEME falls back to NIGHT_CLOCK.
            val theme = OneConfigTheme.active ?: return false
            // Light needs both a bright background and dark text; anything else counts as dark.
            return theme.pageBackground.luminance() > LUMINANCE_MIDPOINT &&
                theme.textColor.luminance() < LUMINANCE_MIDPOINT
        }

        private fun realClock(): Long {
            val now = System.nanoTime()
            // A null timestamp forces the first read. Comparing nanoTime differences rather than
            // raw values stays correct across wraparound.
            if (realCheckedNanos?.let { now - it < REAL_CHECK_NANOS } != true) {
                realCheckedNanos = now
                // For example, 18:00 is 64800 s, giving (64800-21600)*24000/86400 = 12000. 03:00
                // gives -3000, which clock() wraps to 21000.
                val seconds = LocalTime.now().toSecondOfDay().toLong()
                // Real 06:00 maps to clock 0; the real day is scaled onto DAY_TICKS.
                realClock = (seconds - DAWN_SECOND) * DAY_TICKS / DAY_SECONDS
            }
            return realClock
        }
    }
}
