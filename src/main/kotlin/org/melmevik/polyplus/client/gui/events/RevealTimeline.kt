/*
 * Each start time is 110 ms after the one before it, beginning at 120, so later fields read
 * earlier ones and must stay in declaration order.
 */
package org.melmevik.polyplus.client.gui.events

import kotlin.ranges.coerceAtLeast

/**
 * Start times, in ms, for everything the opening sequence animates, derived only
 * from the reward count.
 */
internal class RevealTimeline(days: Int) {
    val label = 120
    val art = label + 110
    val name = art + 110
    val progress = name + 110
    val streak = progress + 110
    val actions = if (days >= 2) streak + 110 else streak
    val fill = progress + 140
    val count = streak + 120
    /**
     * Per-day gap shrinks so all counts fit in 560 ms; 15 days gives min(70, 560 / 14) = 40 ms.
     */
    val step = if (days > 1) minOf(70, 560 / (days - 1)) else 70
    val end = maxOf(actions + 280, art + 420, count + step * (days - 1).coerceAtLeast(0))
}
