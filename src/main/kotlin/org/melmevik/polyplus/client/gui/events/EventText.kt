/*
 * Turns event slots, requirements and rewards into display strings for the events screen, and
 * provides a composable clock that ticks on period boundaries. Dates and times use the system time
 * zone with English formatters, and durations are rounded to days, hours or minutes. The door
 * hint, the task nudge and the claim button all count unmet requirements through tasksLeft, so
 * they agree on what still blocks a claim.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.events.day
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.network.http.responses.EventReward
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.RequirementProgress
import org.melmevik.polyplus.client.network.http.responses.RequirementType
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

private val DAY_FORMAT = DateTimeFormatter.ofPattern("MMMM d", Locale.ENGLISH)
private val SHORT_DAY_FORMAT = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)
private val TIME_FORMAT = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.ENGLISH)

/** Current time, refreshed on every boundary of the given period. */
@Composable
fun rememberNow(periodMillis: Long): Instant = produceState(Instant.now(), periodMillis) {
    while (true) {
        // Waits only until the next multiple of the period. With a period of 60000 and 45000 ms
        // past the minute, it sleeps 15000, so updates land on the minute. Because produceState is
        // keyed on the period, changing it restarts the loop.
        delay(periodMillis - System.currentTimeMillis() % periodMillis)
        value = Instant.now()
    }
}.value

fun EventSlot.label(): String {
    // A slot without a day falls back to its raw slot string.
    val day = day ?: return slot
    return day.format(DAY_FORMAT)
}

fun shortDate(at: Instant): String = at.atZone(ZoneId.systemDefault()).format(SHORT_DAY_FORMAT)

/**
 * The localized short time may put a narrow or regular no-break space before the AM/PM marker.
 * Both are swapped for plain spaces so the text matches the rest of the labels.
 */
fun localTime(at: Instant): String =
    at.atZone(ZoneId.systemDefault()).format(TIME_FORMAT)
        .replace('\u202F', ' ')
        .replace('\u00A0', ' ')

fun span(from: Instant, to: Instant): String {
    val gap = Duration.between(from, to)
    // Negative gaps and gaps under one minute produce the same text.
    if (gap.isNegative || gap.toMinutes() < 1) return "less than a minute"
    val days = gap.toDays()
    val hours = gap.toHours() % 24
    val minutes = gap.toMinutes() % 60
    // At most the two largest units are shown, and the smaller one is dropped when it is zero. For
    // example, 1 day 0 h 30 m gives "1d", and 3 h 5 m gives "3h 5m".
    return when {
        days > 0 -> if (hours > 0) "${days}d ${hours}h" else "${days}d"
        hours > 0 -> if (minutes > 0) "${hours}h ${minutes}m" else "${hours}h"
        else -> "${minutes}m"
    }
}

fun windowText(slot: EventSlot): String {
    // Counts whole hours, truncating any remainder. 48 hours gives "2 days" and 36 gives "36
    // hours". A zero-length window gives "0 hours" because of the hours >= 24 check.
    val hours = Duration.between(slot.opensAt, slot.closesAt).toHours()
    return if (hours % 24 == 0L && hours >= 24) plural(hours / 24, "day") else plural(hours, "hour")
}

fun plural(count: Long, noun: String): String = if (count == 1L) "1 $noun" else "$count ${noun}s"

private fun providerName(provider: String?): String =
    provider?.replaceFirstChar { it.titlecase(Locale.ENGLISH) } ?: "external"

fun RequirementProgress.label(): String = when (type) {
    RequirementType.Playtime -> "Play for ${seconds(target)} in game"
    RequirementType.ChatMessages -> "Send ${plural(target, "message")} in DMs, groups or parties"
    RequirementType.Friends -> "Have ${plural(target, "friend")}"
    RequirementType.HostWorld -> "Host a world for ${seconds(target)}"
    RequirementType.LinkedAccount -> "Link your ${providerName(provider)} account"
    RequirementType.Unknown -> "Finish a task"
}

fun RequirementProgress.progressText(): String? {
    val done = current ?: return null
    return when (type) {
        // Progress is capped at the target so overshoot never reads past it. shortSeconds
        // truncates both values to minutes.
        RequirementType.Playtime, RequirementType.HostWorld -> "${shortSeconds(minOf(done, target))} of ${shortSeconds(target)}"
        // Linked-account rules are state rather than counts.
        RequirementType.LinkedAccount -> if (met) "Linked" else "Not linked"
        else -> "${minOf(done, target)} of $target"
    }
}

fun RequirementProgress.share(): Float? {
    val done = current ?: return null
    // A zero or negative target would break the division, so the met flag alone decides full or
    // empty.
    if (target <= 0) return if (met) 1f else 0f
    return (done.toFloat() / target.toFloat()).coerceIn(0f, 1f)
}

/** Formats discount metadata without hard-coding currencies. */
fun EventReward.discountText(): String? {
    // A percentage takes precedence over a fixed amount.
    percentOff?.let { return "$it% off" }
    val minor = amountOffMinor ?: return null
    val currencyCode = currency
    // An unknown or malformed code makes getInstance throw, which becomes null here. The amount
    // then uses 2 decimals and no symbol.
    val currency = currencyCode?.let { code -> runCatching { Currency.getInstance(code.uppercase(Locale.ROOT)) }.getOrNull() }
    // Pseudo-currencies report -1 fraction digits, so the value is clamped to zero.
    val digits = currency?.defaultFractionDigits?.coerceAtLeast(0) ?: 2
    // Yields 10^digits. For 2 digits the sequence is 1, 10, 100, so 1999 minor units become 19.99.
    // For 0 digits the divisor stays 1.
    val divisor = generateSequence(1.0) { it * 10.0 }.take(digits + 1).last()
    val amount = String.format(Locale.ENGLISH, "%.${digits}f", minor / divisor)
    val symbol = currency?.getSymbol(Locale.ENGLISH)
    return when {
        // Only a one-character symbol is prefixed, giving "$19.99 off". A longer symbol falls back
        // to the currency code after the amount.
        symbol != null && symbol.length == 1 -> "$symbol$amount off"
        currency != null -> "$amount ${currency.currencyCode} off"
        else -> "$amount off"
    }
}

fun EventSlot.tasksLeft(): Int = requirements.count { !it.met }

/** A short door-list hint: the task count while upcoming, the tasks left once the door is claimable. */
fun doorTaskText(slot: EventSlot, status: SlotStatus): String? {
    if (slot.requirements.isEmpty()) return null
    return when (status) {
        SlotStatus.Upcoming -> plural(slot.requirements.size.toLong(), "task")
        // A claimable door with every task met yields no hint.
        SlotStatus.Claimable -> slot.tasksLeft().takeIf { it > 0 }?.let { "${plural(it.toLong(), "task")} left" }
        else -> null
    }
}

/**
 * Points back at doors whose tasks are still blocking a claim.
 */
fun taskNudge(slots: List<EventSlot>, advent: Boolean, now: Instant): TaskNudge? {
    val waiting = slots.filter { slot ->
        slot.statusAt(now) == SlotStatus.Claimable && slot.tasksLeft() > 0
    }
    // Points at the soonest-closing window.
    val first = waiting.minByOrNull { it.closesAt } ?: return null
    // The day number is used only in advent mode.
    val day = first.day?.takeIf { advent }?.dayOfMonth
    val left = plural(first.tasksLeft().toLong(), "more task")
    val text = when {
        // With several doors waiting, only the count is shown. The returned slot is still the one
        // that closes soonest.
        waiting.size > 1 && advent -> "${waiting.size} doors need tasks first"
        waiting.size > 1 -> "${waiting.size} rewards need tasks first"
        day != null -> "Door $day needs $left"
        else -> "A reward needs $left"
    }
    return TaskNudge(text, first)
}

fun claimButtonText(slot: EventSlot, advent: Boolean, claiming: Boolean): String {
    val left = slot.tasksLeft()
    return when {
        // An in-flight claim takes precedence over remaining tasks.
        claiming -> if (advent) "Opening..." else "Claiming..."
        left > 0 -> "Finish ${plural(left.toLong(), "task")} to ${if (advent) "open" else "claim"}"
        advent -> "Open door"
        else -> "Claim reward"
    }
}

private fun seconds(value: Long): String {
    // Rounds up to whole minutes. 61 s gives "2 minutes", 3600 s gives "1 hour", and 5430 s (91
    // minutes) gives "1 hour 31 minutes".
    val minutes = (value + 59) / 60
    val hours = minutes / 60
    val rest = minutes % 60
    return when {
        hours == 0L -> plural(minutes, "minute")
        rest == 0L -> plural(hours, "hour")
        else -> "${plural(hours, "hour")} ${plural(rest, "minute")}"
    }
}

private fun shortSeconds(value: Long): String {
    // Truncates to whole minutes, so 90 s gives "1m". Once a value reaches an hour, minutes always
    // appear, so 3600 s gives "1h 0m".
    val minutes = value / 60
    return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"
}
