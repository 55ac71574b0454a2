/*
 * Turns raw stat values into display strings: grouped counts, millisecond durations as minutes or
 * hours and minutes, and centimetre distances as metres or kilometres, all formatted with the root
 * locale.
 */
package org.melmevik.polyplus.client.gui.stats

import java.util.Locale

private const val MILLIS_PER_MINUTE = 60_000L
private const val MINUTES_PER_HOUR = 60L
private const val CM_PER_METRE = 100L
private const val METRES_PER_KM = 1000.0

/** Counts are grouped by thousands, e.g. `1,234,567`. */
fun formatCount(value: Long): String = "%,d".format(Locale.ROOT, value)

/**
 * Integer division truncates, so 3,599,999 ms gives 59 minutes and "59m", while 3,600,000 ms gives
 * "1h 0m".
 */
fun formatDuration(millis: Long): String {
    val totalMinutes = millis / MILLIS_PER_MINUTE
    val minutes = totalMinutes % MINUTES_PER_HOUR
    val hours = totalMinutes / MINUTES_PER_HOUR
    return when {
        totalMinutes < 1 -> "<1m"
        hours == 0L -> "${totalMinutes}m"
        else -> "${formatCount(hours)}h ${minutes}m"
    }
}

fun formatDistance(centimetres: Long): String {
    val metres = centimetres / CM_PER_METRE
    return when {
        // Metres are already truncated, so 150,000 cm becomes 1500 m and shows as "1.5 km".
        metres < 1000 -> "${formatCount(metres)} m"
        else -> "%,.1f km".format(Locale.ROOT, metres / METRES_PER_KM)
    }
}

fun plural(count: Long, one: String, many: String): String = if (count == 1L) one else many
