/*
 * Turns a JSON object of bone names to day numbers into a map that keeps the object's entry order.
 */
package org.melmevik.polyplus.client.lobby

import com.google.gson.JsonObject

/** Reads which bone holds which day from a layout JSON object. */
object AdventLayout {

    /**
     * Each door's day, by the bone its number falls to. A value outside 1..[DAYS], a second bone claiming a
     * day already claimed, or a value that is not a number is dropped rather than failing the whole parse.
     */
    fun parse(root: JsonObject): Map<String, Int> {
        val layout = LinkedHashMap<String, Int>()
        for ((bone, value) in root.entrySet()) {
            // asInt throws when a value cannot be read as an int, and runCatching turns that into
            // a skip instead of an aborted parse.
            val day = runCatching { value.asInt }.getOrNull() ?: continue
            if (day !in 1..DAYS) continue
            // When a day repeats, the bone met first in entry order keeps it.
            if (day in layout.values) continue
            layout[bone] = day
        }
        return layout
    }

    const val DAYS = 24
}
