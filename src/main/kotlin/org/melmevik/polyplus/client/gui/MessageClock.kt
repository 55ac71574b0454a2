package org.melmevik.polyplus.client.gui

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val CLOCK_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

/** A message's time of day in its zone, e.g. "09:41": the thread-row clock for today's messages. */
internal fun messageClock(sent: ZonedDateTime): String = CLOCK_FORMAT.format(sent)
