package org.melmevik.polyplus.client.stats

/** One day of the recent week: its short weekday label and the time played that day. */
class DayPlay(val label: String, val millis: Long, val today: Boolean)
