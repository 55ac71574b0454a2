/*
 * Feeds VanillaStats.parse a nested modern stats file and a flat legacy one, and checks the tally
 * each reduces to.
 */
package org.melmevik.polyplus.client.stats

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StatsTest {
    @Test
    fun `modern and legacy stats files reduce to the same readable tally`() {
        val nested = VanillaStats.parse(
            """{"stats":{"minecraft:custom":{"minecraft:play_time":100,"minecraft:walk_one_cm":5,"minecraft:sprint_one_cm":7,"minecraft:deaths":1.5},
               "minecraft:mined":{"minecraft:stone":10,"minecraft:oak_log":2},"minecraft:crafted":{"minecraft:stick":4,"minecraft:torch":3}},"DataVersion":4000}""",
        )
        assertEquals(100L, nested.values[VanillaStat.PlayTicks])
        // 12 = walk_one_cm 5 + sprint_one_cm 7: both add into WalkedCm.
        assertEquals(12L, nested.values[VanillaStat.WalkedCm])
        assertEquals(0L, nested.values[VanillaStat.Deaths]) // not a whole number: dropped
        // Block ids lose their namespace and their underscores become spaces, so minecraft:oak_log
        // reads as "oak log".
        assertEquals(mapOf("stone" to 10L, "oak log" to 2L), nested.mined)
        // crafted is a single total: 4 sticks + 3 torches = 7.
        assertEquals(7L, nested.crafted)

        val flat = VanillaStats.parse(
            """{"stat.playOneMinute":100,"stat.walkOneCm":5,"stat.mineBlock.minecraft.stone":6,"stat.mineBlock.minecraft:stone":4,
               "stat.killEntity.Zombie":3,"stat.killEntity.CaveSpider":1,"stat.craftItem.minecraft.stick":4}""",
        )
        assertEquals(100L, flat.values[VanillaStat.PlayTicks])
        assertEquals(5L, flat.values[VanillaStat.WalkedCm])
        // The legacy key written with a dot (minecraft.stone) and the one written with a colon
        // (minecraft:stone) both count as stone: 6 + 4 = 10.
        assertEquals(mapOf("stone" to 10L), flat.mined)
        // Entity names are split at capitals and lower-cased, so CaveSpider becomes "cave spider".
        assertEquals(mapOf("zombie" to 3L, "cave spider" to 1L), flat.killed)
        assertEquals(4L, flat.crafted)
    }
}
