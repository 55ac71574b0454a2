/*
 * Names the two event themes and decides Advent from a day list, where a null list never counts as
 * advent.
 */
package org.melmevik.polyplus.client.events

import java.time.LocalDate
import java.time.Month

enum class EventTheme {
    Advent,
    Standard;

    companion object {
        /**
         * With fewer than three days, such as only the 1st and 2nd, the event stays Standard.
         */
        private const val MIN_DAYS = 3
        // advent doors stop at 24, so any later day makes it a standard event
        private const val LAST_DOOR = 24

        // at least MIN_DAYS distinct days, all in December of the same year up to the last door
        fun advent(days: List<LocalDate>?) = days != null && days.size >= MIN_DAYS
                && days.toSet().size == days.size
                && days.all { it.month == Month.DECEMBER && it.year == days.first().year && it.dayOfMonth <= LAST_DOOR }
    }
}
