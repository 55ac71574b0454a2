/*
 * Holds one pack's flags and locations for the pack list screen, puts it on the selected or
 * available side, and tests it against a search query.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import net.minecraft.unmapped.C_02398648
import java.nio.file.Path

class PackItem(
    val id: String,
    val title: String,
    val description: String,
    val compatible: Boolean,
    val warning: String,
    val confirm: String,
    val selected: Boolean,
    val required: Boolean,
    val fixed: Boolean,
    val canSelect: Boolean,
    val canUnselect: Boolean,
    val canMoveUp: Boolean,
    val canMoveDown: Boolean,
    val server: Boolean,
    val folder: String,
    val file: Path?,
    val pack: C_02398648.C_53553981?,
) {
    val side: PackSide get() = if (selected) PackSide.Selected else PackSide.Available

    /**
     * Packs backed by a file can be deleted unless they are required.
     */
    val deletable: Boolean get() = file != null && !required

    /**
     * Matching ignores case and looks at id, title and description, and a blank query matches
     * every pack. Without '*' the query is a plain substring test. With '*', each segment is
     * escaped and the segments are joined by .*, and the match is not anchored, so "gui*pack"
     * matches "better gui-packs".
     */
    fun matches(query: String): Boolean {
        if (query.isBlank()) return true
        val search = listOf(id, title, description).map { it.lowercase() }
        val pattern = query.trim().lowercase()
        if (!pattern.contains('*')) return search.any { pattern in it }
        val regex = Regex(pattern.split('*').joinToString(".*") { Regex.escape(it) })
        return search.any { regex.containsMatchIn(it) }
    }
}
