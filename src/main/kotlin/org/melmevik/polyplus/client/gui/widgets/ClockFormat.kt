/*
 * Lists the clock's hour-cycle choices, each printed through its display label.
 */
package org.melmevik.polyplus.client.gui.widgets

/** Clock time format preference. */
enum class ClockFormat(private val label: String) {
    AUTOMATIC("Automatic"),
    TWELVE_HOUR("12-hour"),
    TWENTY_FOUR_HOUR("24-hour");

    override fun toString(): String = label
}
