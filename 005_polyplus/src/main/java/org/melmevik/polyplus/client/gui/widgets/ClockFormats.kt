/*
 * Builds the clock's time, date and AM/PM formatters from a locale and a ClockFormat. The locale's
 * short time pattern is looked up once and shared. The time pattern reuses it when it already has
 * the forced hour cycle, and the marker checks the effective pattern for an 'a' field.
 */
package org.melmevik.polyplus.client.gui.widgets

import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Derives the clock's [DateTimeFormatter]s for time, date and the AM/PM marker from the locale
 * and the time-format preference.
 */
private class ClockFormats(locale: Locale, format: ClockFormat) {
    // The locale's short time pattern, or null when it can't be resolved.
    private val localized = runCatching {
        DateTimeFormatterBuilder.getLocalizedDateTimePattern(
            null, FormatStyle.SHORT,
            IsoChronology.INSTANCE, locale,
        )
    }.getOrNull()

    /**
     * The time pattern. Null follows the locale's own short time. A forced cycle keeps the
     * localized pattern when it already uses that cycle ("a" for 12-hour, "H"/"k" for 24-hour)
     * and otherwise falls back to a fixed pattern.
     */
    private val pattern: String? = when (format) {
        ClockFormat.AUTOMATIC -> null
        // A forced 12-hour cycle whose localized pattern lacks 'a' gets "h:mm a". If the lookup
        // failed, localized is null and the same fixed pattern is used.
        ClockFormat.TWELVE_HOUR -> localized?.takeIf { 'a' in fields(it) }
            ?: "h:mm a"
        ClockFormat.TWENTY_FOUR_HOUR -> localized?.takeIf { fields(it).any { c -> c == 'H' || c == 'k' } }
            ?: "HH:mm"
    }

    val time: DateTimeFormatter = pattern
        ?.let { DateTimeFormatter.ofPattern(it, locale) }
        ?: DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)

    val date: DateTimeFormatter = runCatching {
        val pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
            "MMMEd", IsoChronology.INSTANCE, locale,
        )
        // Each WEEKDAY match is replaced by its first captured group repeated four times. Any
        // exception from the lookup, the replacement or ofPattern drops to the fallback below.
        DateTimeFormatter.ofPattern(WEEKDAY.replace(pattern) { it.groupValues[1].repeat(4) }, locale)
    }.getOrElse {
        // No usable localized pattern: fall back to a fixed one.
        DateTimeFormatter.ofPattern("EEEE, d MMM", locale)
    }

    /** The AM/PM marker formatter, present only when the effective pattern shows a marker. */
    val marker: DateTimeFormatter? = (pattern ?: localized)?.takeIf { 'a' in fields(it) }?.let {
        DateTimeFormatter.ofPattern("a", locale)
    }
}
