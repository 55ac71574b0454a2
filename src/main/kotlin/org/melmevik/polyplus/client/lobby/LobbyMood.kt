package org.melmevik.polyplus.client.lobby

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import net.minecraft.world.level.LightLayer
import kotlin.math.abs
import kotlin.math.min

/**
 * Lighting conditions read from the level around the spot the camera aims at: time of day, golden hour, cold, exposure,
 * snow and a lantern count.
 */
data class LobbyMood(
    /** The day clock the read was taken at, wrapped to a single day. */
    val clock: Long,
    /** Night amount, 0 by day and 1 once dark. */
    val night: Float,
    /** Low-sun warmth around sunset and sunrise, 0 elsewhere in the day and at night. */
    val golden: Float,
    /** Cold scaled by the night amount. */
    val aurora: Float,
    /** Overall exposure the avatar is drawn at. */
    val exposure: Float,
    /** Whether the biome at the aim point is cold enough to snow. */
    val snow: Boolean,
    /** How many lanterns to show; only non-zero at night. */
    val lanterns: Int,
    /** Whether the read was taken for an interior, which carries no night or weather. */
    val interior: Boolean = false,
    /** The kind of world the read was taken in. Anything other than the overworld reads with no day cycle. */
    val realm: LobbyRealm = LobbyRealm.OVERWORLD,
) {
    /** Whether night is past its halfway mark. */
    val dark: Boolean get() = night > 0.5f

    companion object {
        /** A midday mood at the default daytime exposure. */
        val NEUTRAL = LobbyMood(6000, night = 0f, golden = 0f, aurora = 0f, exposure = 1.75f, snow = false, lanterns = 0)

        private const val DAY_TICKS = 24000L

        // Day clock marks for the night ramp and the golden hour.
        private const val SUNSET = 12800f
        private const val SUNRISE = 23200f
        private const val TWILIGHT = 900f
        private const val GOLDEN_SPAN = 2600f

        // Base temperature at and above which a biome counts as not cold at all.
        private const val COLD_MAX = 0.3f

        // Exposure by day and by night, blended between mild and cold climates.
        private const val COLD_NIGHT_EXPOSURE = 1.08f
        private const val MILD_NIGHT_EXPOSURE = 1.8f
        private const val COLD_DAY_EXPOSURE = 1.3f
        private const val DAY_EXPOSURE = 1.75f

        // The lantern count drops by one for every LIT_SEEN block-lit cells around the aim point.
        private const val MAX_LANTERNS = 6
        private const val LIT_RADIUS = 14
        /**
         * The scan box is 29 by 13 by 29, or 12193 cells, so at most four lanterns drop. For
         * example, 5000 lit cells leave 4 lanterns.
         */
        private const val LIT_SEEN = 2500

        private const val LANTERN_NIGHT = 0.5f

        // Box around the aim point whose air cells are averaged for light; a dim room is lifted up to MAX_FILL, a room
        // at BRIGHT_ROOM or brighter not at all.
        private const val FILL_RADIUS = 8
        private const val FILL_RISE = 4
        private const val BRIGHT_ROOM = 11f
        private const val MAX_FILL = 1.6f

        /** Whether the world stands at night at [capturedClock]. */
        fun darkAt(capturedClock: Long): Boolean =
            nightAmount(Math.floorMod(capturedClock, DAY_TICKS).toFloat()) > 0.5f

        fun of(
            level: ClientLevel,
            aim: BlockPos,
            capturedClock: Long,
            interior: Boolean = false,
            knownLanterns: Int? = null,
            realm: LobbyRealm = LobbyRealm.OVERWORLD,
        ): LobbyMood {
            // Other realms have no day cycle: keep the neutral clock and only light by the surrounding room.
            if (realm != LobbyRealm.OVERWORLD) {
                return LobbyMood(
                    NEUTRAL.clock, 0f, 0f, 0f,
                    DAY_EXPOSURE * fill(level, aim),
                    snow = false, lanterns = 0,
                    interior = interior, realm = realm,
                )
            }

            // floorMod keeps the clock in 0..23999 even when it is negative: -1000 becomes 23000.
            val clock = Math.floorMod(capturedClock, DAY_TICKS)

            // An interior carries no night or weather; it is lit by the surrounding room alone.
            if (interior) {
                return LobbyMood(clock, 0f, 0f, 0f, DAY_EXPOSURE * fill(level, aim), snow = false, lanterns = 0, interior = true)
            }

            val night = nightAmount(clock.toFloat())
            val down = level.getBiome(aim).value()
            val snow = down.coldEnoughToSnow(aim, level.seaLevel)
            // A biome at base temperature 0.15 is half cold. One that can snow is fully cold
            // whatever its temperature.
            val cold = if (snow) 1f else 1f - Mth.clamp(down.baseTemperature / COLD_MAX, 0f, 1f)

            // At night, use the caller's lantern count if it has one, otherwise count lit cells around the aim point.
            val lanterns = if (night > LANTERN_NIGHT) knownLanterns
                ?: ((MAX_LANTERNS - litCells(level, aim) / LIT_SEEN).coerceIn(0, MAX_LANTERNS)) else 0

            // Exposure blends by cold, then by night. Half cold at full night gives lerp(0.5, 1.8,
            // 1.08) = 1.44.
            return LobbyMood(
                clock = clock,
                night = night,
                golden = goldenAmount(clock.toFloat(), night),
                aurora = cold * night,
                exposure = Mth.lerp(night, Mth.lerp(cold, DAY_EXPOSURE, COLD_DAY_EXPOSURE), Mth.lerp(cold, MILD_NIGHT_EXPOSURE, COLD_NIGHT_EXPOSURE)),
                snow = snow,
                lanterns = lanterns,
            )
        }

        /** Ramps up over the twilight after sunset and back down over the twilight before sunrise. */
        private fun nightAmount(clock: Float): Float {
            // Night is zero before 12800, full from 13700 to 22300 and zero again from 23200. At
            // 13250 it is 0.5.
            val intoNight = Mth.clamp((clock - SUNSET) / TWILIGHT, 0f, 1f)
            val intoDay = Mth.clamp((clock - (SUNRISE - TWILIGHT)) / TWILIGHT, 0f, 1f)
            return intoNight * (1f - intoDay)
        }

        /** Warmth by nearness to sunset or sunrise, including across midnight, faded out by the night amount. */
        private fun goldenAmount(clock: Float, night: Float): Float {
            val toSunset = abs(clock - SUNSET)
            // The second term wraps across midnight. At clock 500, sunrise is 1300 away, which
            // gives a golden amount of 0.5.
            val toSunrise = min(abs(clock - SUNRISE), abs(clock + DAY_TICKS - SUNRISE))

            return (1f - min(toSunset, toSunrise) / GOLDEN_SPAN).coerceAtLeast(0f) * (1f - night)
        }

        private fun fill(level: ClientLevel, aim: BlockPos): Float {
            var air = 0
            var light = 0

            // The box spans 17 by 9 by 17 cells around the aim point.
            val low = aim.offset(-FILL_RADIUS, -FILL_RISE, -FILL_RADIUS)
            val high = aim.offset(FILL_RADIUS, FILL_RISE, FILL_RADIUS)

            val compat = LobbyCompat

            for (spot in compat.between(low, high)) {
                // Solid cells are skipped, so only air cells count toward the average.
                if (!level.getBlockState(spot).isAir) continue

                air++
                light += maxOf(level.getBrightness(LightLayer.BLOCK, spot), level.getBrightness(LightLayer.SKY, spot))
            }

            // With no air in the box the average is 0, so the room reads as dark and gets the full
            // lift.
            val average = if (air == 0) 0f else light.toFloat() / air

            // An average light of 5.5 lands halfway, for a fill of 1.3. An average of 11 or more
            // gives 1.
            return Mth.lerp(Mth.clamp(average / BRIGHT_ROOM, 0f, 1f), MAX_FILL, 1f)
        }

        private fun litCells(level: ClientLevel, aim: BlockPos): Int {
            var lit = 0

            for (spot in LobbyCompat.between(
                aim.offset(-LIT_RADIUS, -6, -LIT_RADIUS),
                aim.offset(LIT_RADIUS, 6, LIT_RADIUS),
            )) {
                // Only block light counts here, so daylight alone never lowers the lantern count.
                if (level.getBrightness(LightLayer.BLOCK, spot) >= 8) lit++
            }

            return lit
        }
    }
}
