/*
 * Counts client ticks, skipping any tick where method_1493 is true or where a loaded level's
 * method_54719().method_54751() is false. seconds turns the count plus a partial tick clamped to
 * 0..1 into seconds; for example, 100 ticks and 0.5 give 5.025 s.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_310
import net.minecraft.class_638

/** Pause-aware tick clock for pets. */
internal object PetClock {
    private var ticks = 0L

    /** Counts a client tick the world is actually running. */
    @Suppress("DEPRECATION")
    fun tick() {
        val client = class_310.method_1551()
        if (client.method_1493()) return
        val level: class_638? = client.field_1687
        if (level != null && !level.method_54719().method_54751()) return
        ticks++
    }

    fun seconds(partialTick: Float): Double =
        (ticks + partialTick.coerceIn(0f, 1f).toDouble()) * 0.05
}
