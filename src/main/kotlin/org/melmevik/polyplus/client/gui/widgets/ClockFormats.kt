package org.melmevik.polyplus.client.gui.widgets

import java.time.chrono.Chronology
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Locale-driven formatters for the clock, so 12/24-hour (from the locale pattern)
 * and language ordering follow the given locale.
 */
internal class ClockFormats(locale: Locale) {
    /**
     * SHORT style gives hours and minutes only; whether they read 12- or 24-hour comes from the
     * locale.
     */
    val time: DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)

    // Locale-ordered day + date ("Thursday, 14 May"); fall back to a fixed EEEE, d MMM.
    val date: DateTimeFormatter = runCatching {
        // The skeleton form is Java 19's: looked up by name, so on an older runtime the fallback holds.
        val pattern = DateTimeFormatterBuilder::class.java.getMethod(
            "getLocalizedDateTimePattern", String::class.java, Chronology::class.java, Locale::class.java,
        ).invoke(null, "MMMEd", IsoChronology.INSTANCE, locale) as String
        // Each WEEKDAY match becomes its first group repeated four times, so a short weekday
        // letter such as E widens to EEEE, the full day name.
        DateTimeFormatter.ofPattern(WEEKDAY.replace(pattern) { it.groupValues[1].repeat(4) }, locale)
    }.getOrElse { DateTimeFormatter.ofPattern("EEEE, d MMM", locale) }

    // The locale's AM/PM marker, or null when the locale's short time pattern has none.
    val marker: DateTimeFormatter? = runCatching {
        val pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
            null, FormatStyle.SHORT, IsoChronology.INSTANCE, locale,
        )
        // Pattern letter a is the AM/PM field, so its presence decides whether a separate marker
        // is drawn.
        if (pattern.contains('a')) DateTimeFormatter.ofPattern("a", locale) else null
    }.getOrNull()
}
