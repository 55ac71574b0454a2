package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path

import net.minecraft.client.gui.screens.packs.PackSelectionModel
import net.minecraft.server.packs.repository.Pack

/**
 * A pack loaded into the session, as its panel renders it.
 */
class PackItem(
    /**
     * The pack's id.
     */
    val id: String,

    val title: String,
    val description: String,

    /**
     * Whether the pack is compatible with the running game.
     */
    val compatible: Boolean,

    /**
     * Why it cannot be selected, or can only be selected with [confirm].
     */
    val warning: String,

    /**
     * The confirmation a selection prompts for.
     */
    val confirm: String,

    /**
     * Which panel it sits in.
     */
    val selected: Boolean,

    val required: Boolean,
    val fixed: Boolean,

    /**
     * The entry's affordances.
     */
    val canSelect: Boolean,
    val canUnselect: Boolean,
    val canMoveUp: Boolean,
    val canMoveDown: Boolean,

    /**
     * Whether this is a server pack.
     */
    val server: Boolean,

    /**
     * The folder the pack is placed in.
     */
    val folder: String,

    /**
     * The pack's file, or `null` when there is no file to take away.
     */
    val file: Path?,

    val pack: Pack,

    /**
     * The selection model's entry for this pack.
     */
    val entry: PackSelectionModel.Entry,
) {
    val side: PackSide
        get() = if (selected) PackSide.Selected else PackSide.Available

    /**
     * Whether a file exists and the pack is not required.
     */
    val deletable: Boolean
        get() = file != null && !required

    /**
     * Whether the id, title or description matches [query], ignoring case.
     *
     * A blank query matches every pack, and `*` matches any run of characters.
     */
    fun matches(query: String): Boolean {
        if (query.isBlank()) return true

        val haystack = listOf(id, title, description).map(String::lowercase)
        // Only surrounding whitespace is trimmed; inner spaces must match.
        val q = query.trim().lowercase()

        // Without a wildcard this is a plain substring test on the lowercased fields.
        if ('*' !in q) return haystack.any { q in it }

        // Each piece is escaped, so only `*` acts as a wildcard: "fab*ic" becomes fab.*ic, and "*"
        // alone becomes .*, which matches anything.
        val pattern = Regex(q.split('*').joinToString(".*") { Regex.escape(it) })

        return haystack.any(pattern::containsMatchIn)
    }
}
