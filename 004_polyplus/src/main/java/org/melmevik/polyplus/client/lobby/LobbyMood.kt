package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.min
import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_92766678

data class LobbyMood(
    val clock: Long,
    /** 0 == sky full day, 1 == sky full night. */
    val night: Float,
    val golden: Float,
    /** Night strength scaled by how cold the biome is. */
    val aurora: Float,
    val exposure: Float,
    val snow: Boolean,
    val lanterns: Int,
    /** Sampled inside an enclosed room, where the sky terms stay off. */
    val interior: Boolean = false,
    val realm: LobbyRealm = LobbyRealm.OVERWORLD,
) {
    /**
     * True only once night is past the midpoint of twilight, the same test that darkAt applies.
     */
    val dark: Boolean get() = night > 0.5f

    companion object {
        /** Midday with a clear sky. */
        val NEUTRAL = LobbyMood(
            clock = 6_000,
            night = 0.0f,
            golden = 0.0f,
            aurora = 0.0f,
            exposure = 1.75f,
            snow = false,
            lanterns = 0,
        )

        /**
         * Clock values are ticks of a 24,000-tick day. Night ramps in over TWILIGHT after SUNSET
         * and ramps out over the TWILIGHT ending at SUNRISE.
         */
        private const val DAY_TICKS = 24_000L
        private const val SUNSET = 12_800f
        private const val SUNRISE = 23_200f
        private const val TWILIGHT = 900f
        private const val GOLDEN_SPAN = 2_600f

        /** Base temperature at and above which a biome does not count as cold at all. */
        private const val COLD_MAX = 0.30f

        private const val COLD_NIGHT_EXPOSURE = 1.08f
        private const val MILD_NIGHT_EXPOSURE = 1.80f
        private const val COLD_DAY_EXPOSURE = 1.30f
        private const val DAY_EXPOSURE = 1.75f
        private const val MAX_LANTERNS = 6
        private const val LIT_RADIUS = 14
        private const val LIT_SEEN = 2_500
        private const val LANTERN_NIGHT = 0.5f

        /** Half extents of the box sampled around the aim for the fill light. */
        private const val FILL_RADIUS = 8
        private const val FILL_RISE = 4
        private const val BRIGHT_ROOM = 11f

        /** Exposure multiplier for a room with no light at all. */
        private const val MAX_FILL = 1.60f

        /** Whether the sky counts as dark at [capturedClock]. */
        fun darkAt(capturedClock: Long): Boolean =
            nightAmount(Math.floorMod(capturedClock, DAY_TICKS).toFloat()) > 0.5f

        fun of(
            level: C_34399650,
            aim: C_32594356,
            capturedClock: Long,
            interior: Boolean = false,
            /** Lantern count already known to the caller; skips the light scan. */
            knownLanterns: Int? = null,
            realm: LobbyRealm = LobbyRealm.OVERWORLD,
        ): LobbyMood {
            // Other realms keep a fixed daytime sky; only the local fill light varies.
            if (realm != LobbyRealm.OVERWORLD) {
                return LobbyMood(
                    clock = NEUTRAL.clock, night = 0f, golden = 0f, aurora = 0f,
                    exposure = DAY_EXPOSURE * fill(level, aim), snow = false, lanterns = 0,
                    interior = interior,
                    realm = realm,
                )
            }
            // floorMod keeps the clock in 0..23,999 even when the captured clock is negative, so
            // -1 becomes 23,999.
            val clock = Math.floorMod(capturedClock, DAY_TICKS)
            if (interior) {
                // Indoors there is no night, aurora or lanterns; only the room's own light counts.
                return LobbyMood(clock, 0f, 0f, 0f, DAY_EXPOSURE * fill(level, aim), snow = false, lanterns = 0, interior = true)
            }
            val night = nightAmount(clock.toFloat())

            val biome = level.m_25174963(aim).value()
            val snow = coldEnoughToSnow(biome, aim)
            val cold = if (snow) {
                1f
            } else {
                // A base temperature of 0.15 gives cold 0.5. A temperature of 0.30 or warmer gives
                // 0, and any negative temperature gives 1.
                1f - LobbyMth.clamp(biome.baseTemperature / COLD_MAX, 0f, 1f)
            }

            // Lanterns appear only once night passes LANTERN_NIGHT. A count supplied by the caller
            // replaces the scan but not this gate.
            val lanterns = when {
                night <= LANTERN_NIGHT -> 0
                knownLanterns != null -> knownLanterns
                else -> (MAX_LANTERNS - litCells(level, aim) / LIT_SEEN).coerceIn(0, MAX_LANTERNS)
            }

            // Exposure blends a day value and a night value by night, each already blended by
            // cold. A clear day gives 1.75, a mild night 1.80 and a fully cold night 1.08.
            return LobbyMood(
                clock = clock,
                night = night,
                golden = goldenAmount(clock.toFloat(), night),
                aurora = cold * night,
                exposure = LobbyMth.lerp(
                    night,
                    LobbyMth.lerp(cold, DAY_EXPOSURE, COLD_DAY_EXPOSURE),
                    LobbyMth.lerp(cold, MILD_NIGHT_EXPOSURE, COLD_NIGHT_EXPOSURE),
                ),
                snow = snow,
                lanterns = lanterns,
            )
        }

        private fun nightAmount(clock: Float): Float {
            // At clock 13,250 intoNight is 0.5. intoDay starts rising at 22,300, so 22,750 gives
            // night 0.5 and 23,200 onward gives 0.
            val intoNight = LobbyMth.clamp((clock - SUNSET) / TWILIGHT, 0f, 1f)
            val intoDay = LobbyMth.clamp((clock - (SUNRISE - TWILIGHT)) / TWILIGHT, 0f, 1f)
            return intoNight * (1f - intoDay)
        }

        private fun goldenAmount(clock: Float, night: Float): Float {
            val fromSunset = abs(clock - SUNSET)
            // The second term wraps sunrise into the next day, so clock 200 counts as 1,000 ticks
            // from it.
            val fromSunrise = minOf(
                abs(clock - SUNRISE),
                abs(clock + DAY_TICKS - SUNRISE),
            )
            // Golden peaks at 1 on sunset or sunrise and fades to 0 at GOLDEN_SPAN ticks away,
            // then dims with night. Clock 200 gives about 0.62.
            return (1f - min(fromSunset, fromSunrise) / GOLDEN_SPAN).coerceAtLeast(0f) * (1f - night)
        }

        /**
         * Returns an exposure multiplier from the mean light of air cells around the aim. A mean
         * of 0 gives MAX_FILL 1.60, 5.5 gives 1.30, and 11 or more gives 1.
         */
        private fun fill(level: C_34399650, aim: C_32594356): Float {
            var cells = 0
            var light = 0
            LobbyCompat.between(
                offset(aim, -FILL_RADIUS, -FILL_RISE, -FILL_RADIUS),
                offset(aim, FILL_RADIUS, FILL_RISE, FILL_RADIUS),
            ).forEach { pos ->
                if (isAir(level.m_77852500(pos))) {
                    cells++
                    // Brighter of the two light layers at this cell.
                    light += maxOf(
                        level.m_72389648(C_92766678.f_19924308, pos),
                        level.m_72389648(C_92766678.f_02629467, pos),
                    )
                }
            }
            // With no air cells the room counts as unlit instead of dividing by zero.
            val mean = if (cells == 0) 0f else light.toFloat() / cells
            return LobbyMth.lerp(
                amount = LobbyMth.clamp(mean / BRIGHT_ROOM, 0f, 1f),
                from = MAX_FILL,
                to = 1f,
            )
        }

        /**
         * Counts cells whose f_19924308 light is 8 or more, within LIT_RADIUS sideways and 6 up or
         * down.
         */
        private fun litCells(level: C_34399650, aim: C_32594356): Int {
            var lit = 0
            LobbyCompat.between(
                offset(aim, -LIT_RADIUS, -6, -LIT_RADIUS),
                offset(aim, LIT_RADIUS, 6, LIT_RADIUS),
            ).forEach { pos ->
                if (level.m_72389648(C_92766678.f_19924308, pos) >= 8) lit++
            }
            return lit
        }
    }
}
