/*
 * Capture frequency choices: scale multiplies a base tick interval, restTicks is a per-choice tick
 * count, and toString shows the label.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.ranges.coerceAtLeast

enum class LobbyCaptureFrequency(private val label: String, val scale: Double, val restTicks: Int) {
    OFTEN("Often", 0.5, 0),
    NORMAL("Normal", 1.0, 0),
    RARELY("Rarely", 3.0, 18_000),
    OFF("Off", 1.0, 0);

    /**
     * Truncates, then floors at 1: OFTEN with base 1 gives 0.5, then 0, then 1.
     */
    fun ticks(base: Int): Int = (base * scale).toInt().coerceAtLeast(1)

    override fun toString(): String = label
}
