// Stand-in for Minecraft's world list (host class, not rebuilt): the date format its rows show the
// last-played time in.
package net.minecraft.client.gui.screens.worldselection

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class WorldSelectionList {
    companion object {
        @JvmField
        val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
    }
}
