/*
 * Derives lighting and ambience settings for the lobby scene from a world clock, biome temperature
 * or snow, and nearby light levels. of either returns a copy of NEUTRAL with light-based exposure,
 * for other realms and interiors, or computes night, golden-hour, aurora, exposure and lantern
 * values for the outdoor overworld. Night fades in over 900 ticks after SUNSET and fades out in
 * the 900 ticks before SUNRISE. Clocks are reduced modulo 24000, so negative or large captured
 * values still map into one day.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import net.minecraft.class_1944
import net.minecraft.class_2338
import net.minecraft.class_3532
import net.minecraft.class_638

internal data class LobbyMood(
    val clock: Long,
    val night: Float,
    val golden: Float,
    val aurora: Float,
    val exposure: Float,
    val snow: Boolean,
    val lanterns: Int,
    val interior: Boolean = false,
    val realm: LobbyRealm = LobbyRealm.OVERWORLD
) {
    /**
     * True only past the midpoint of a twilight fade, for example from tick 13250 until 22750.
     */
    val dark get() = night > 0.5f

    companion object {
        private const val DAY_TICKS = 24_000L

        private const val SUNSET = 12_800f
        private const val SUNRISE = 23_200f

        private const val TWILIGHT = 900f
        private const val GOLDEN_SPAN = 2_600f

        private const val COLD_MAX = 0.3f

        private const val COLD_NIGHT_EXPOSURE = 1.08f
        private const val MILD_NIGHT_EXPOSURE = 1.8f

        private const val COLD_DAY_EXPOSURE = 1.3f
        private const val DAY_EXPOSURE = 1.75f

        private const val MAX_LANTERNS = 6
        private const val LIT_RADIUS = 14
        private const val LIT_SEEN = 2500
        private const val LANTERN_NIGHT = 0.5f

        private const val FILL_RADIUS = 8
        private const val FILL_RISE = 4
        private const val BRIGHT_ROOM = 11f
        private const val MAX_FILL = 1.6f

        val NEUTRAL = LobbyMood(
            clock = 6_000,
            night = 0f,
            golden = 0f,
            aurora = 0f,
            exposure = DAY_EXPOSURE,
            snow = false,
            lanterns = 0
        )

        fun darkAt(capturedClock: Long): Boolean {
            // floorMod keeps negative clocks in range, for example -1000 becomes 23000.
            return nightAmount(Math.floorMod(capturedClock, DAY_TICKS).toFloat()) > 0.5f
        }

        fun of(level: class_638, aim: class_2338, capturedClock: Long, interior: Boolean = false, knownLanterns: Int? = null, realm: LobbyRealm = LobbyRealm.OVERWORLD): LobbyMood {
            if (realm != LobbyRealm.OVERWORLD) {
                // NEUTRAL's clock of 6000 is kept here, so other realms always look like midday
                // apart from exposure.
                return NEUTRAL.copy(exposure = DAY_EXPOSURE * fill(level, aim), interior = interior, realm = realm)
            }

            val clock = Math.floorMod(capturedClock, DAY_TICKS)

            if (interior) {
                return NEUTRAL.copy(clock = clock, exposure = DAY_EXPOSURE * fill(level, aim), interior = true)
            }

            val night = nightAmount(clock.toFloat())

            val biome = level.method_23753(aim).comp_349()
            val snow = biome.method_33599(aim, level.method_8615())
            // Temperatures of 0.3 or higher give cold 0, and 0.15 gives 0.5; snow forces full
            // cold.
            val cold = if (snow) 1f else 1f - class_3532.method_15363(biome.method_8712() / COLD_MAX, 0f, 1f)

            val exposure = class_3532.method_16439(
                night,
                class_3532.method_16439(cold, DAY_EXPOSURE, COLD_DAY_EXPOSURE),
                class_3532.method_16439(cold, MILD_NIGHT_EXPOSURE, COLD_NIGHT_EXPOSURE)
            )

            val lanterns = if (night > LANTERN_NIGHT) {
                // Example: 5000 lit cells give 6 - 2 = 4 lanterns; a brighter area gives fewer,
                // and never fewer than 0.
                knownLanterns ?: (MAX_LANTERNS - litCells(level, aim) / LIT_SEEN).coerceIn(0, MAX_LANTERNS)
            } else {
                0
            }

            return LobbyMood(
                clock = clock,
                night = night,
                golden = goldenAmount(clock.toFloat(), night),
                aurora = cold * night,
                exposure = exposure,
                snow = snow,
                lanterns = lanterns
            )
        }

        private fun nightAmount(clock: Float): Float {
            // Example at tick 23000: intoNight is 1 and intoDay is (23000 - 22300) / 900 ≈ 0.78,
            // so night is about 0.22.
            val intoNight = class_3532.method_15363((clock - SUNSET) / TWILIGHT, 0f, 1f)
            val intoDay = class_3532.method_15363((clock - (SUNRISE - TWILIGHT)) / TWILIGHT, 0f, 1f)

            return intoNight * (1f - intoDay)
        }

        private fun goldenAmount(clock: Float, night: Float): Float {
            val toSunset = abs(clock - SUNSET)
            // Adding a day also measures sunrise across midnight, so tick 500 is 1300 ticks from
            // sunrise.
            val toSunrise = minOf(abs(clock - SUNRISE), abs(clock + DAY_TICKS - SUNRISE))

            // Golden light peaks at 1 exactly at sunset or sunrise, fades to 0 at 2600 ticks away,
            // and is reduced as night grows.
            return (1f - minOf(toSunset, toSunrise) / GOLDEN_SPAN).coerceAtLeast(0f) * (1f - night)
        }

        private fun fill(level: class_638, aim: class_2338): Float {
            val cells: Int
            var light = 0

            cells = LobbyCompat.between(
                aim.method_10069(-FILL_RADIUS, -FILL_RISE, -FILL_RADIUS),
                aim.method_10069(FILL_RADIUS, FILL_RISE, FILL_RADIUS)
            ).count {
                // Only cells that pass this state test add to the count and the light total.
                if (!level.method_8320(it).method_26215()) return@count false

                light += maxOf(level.method_8314(class_1944.field_9282, it), level.method_8314(class_1944.field_9284, it))
                true
            }

            val average = if (cells == 0) 0f else light.toFloat() / cells

            // Brighter surroundings lower the multiplier: an average of 11 or more gives 1, and
            // darkness or no counted cells gives 1.6.
            return class_3532.method_16439(class_3532.method_15363(average / BRIGHT_ROOM, 0f, 1f), MAX_FILL, 1f)
        }

        private fun litCells(level: class_638, aim: class_2338): Int {
            var lit = 0

            // Scans a 29 by 13 by 29 box and counts cells whose light is 8 or more.
            LobbyCompat.between(aim.method_10069(-LIT_RADIUS, -6, -LIT_RADIUS), aim.method_10069(LIT_RADIUS, 6, LIT_RADIUS)).forEach {
                if (level.method_8314(class_1944.field_9282, it) >= 8) {
                    lit++
                }
            }

            return lit
        }
    }
}
