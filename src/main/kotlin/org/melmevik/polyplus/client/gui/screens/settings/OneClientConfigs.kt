package org.melmevik.polyplus.client.gui.screens.settings

import java.util.Locale
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigDestination
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages

/**
 * PolyPlus's OneConfig pages as settings entries, read from the config trees
 * the active [ConfigManager] holds. Every tree PolyPlus owns becomes its own
 * entry in the OneClient group.
 *
 * "Owned" is decided by id pattern, a title being present and the `hidden`
 * metadata: trees marked hidden are skipped.
 */
object OneClientConfigs {
    // The main config's id; every other owned tree's id starts with the prefix.
    private const val MAIN = "polyplus.json"
    private const val PREFIX = "polyplus-"

    /**
     * Strips a trailing parenthetical and the spaces around it, so "Party (beta)" becomes "Party".
     */
    private val suffix = Regex("""\s*\([^)]*\)\s*$""")

    /**
     * If the config manager fails, the result is no entries instead of an exception.
     */
    fun entries(): List<SettingsEntry> =
        runCatching { ConfigManager.active().trees().toList() }
            .getOrDefault(emptyList())
            .filter { it.owned }
            // the main config first, the rest alphabetised by label
            .sortedWith(compareBy({ it.id != MAIN }, { it.label }))
            .map { tree ->
                val id = tree.id!!
                // The entry id is built from the tree id, so it stays the same when the title
                // changes.
                SettingsEntry(
                    id = "oneclient:config:$id",
                    label = tree.label,
                    icon = icon(id),
                    owner = SettingsOwner.oneClient,
                    group = SettingsGroup.OneClient,
                    // these pages open OneConfig's own config screen; the host
                    // screen is returned to once that screen closes
                    external = { host -> SettingsMemory.returnOnClose(host) { open(id) } },
                )
            }

    private val Tree.owned: Boolean
        get() {
            val id = this.id ?: return false
            // MAIN has no hyphen after "polyplus", so the prefix test alone would drop it.
            if (id != MAIN && !id.startsWith(PREFIX)) return false
            // a tree without a title has no page to edit
            if (title == null) return false
            // only trees without the flag, or with it set to false, are listed
            val hidden: Any? = getMetadata("hidden")
            // Any other non-null value, including the string "false", hides the tree.
            return hidden == null || hidden == false
        }

    private fun open(id: String) {
        OneConfigUI.open(
            OneConfigDestination.ModConfig(
                OneConfigPages.modConfig(id)
            )
        )
    }

    /** The tree title with any trailing parenthetical stripped. The first
     *  word is kept as written; later words are lowercased unless they carry
     *  capitals past their first letter ("PolyHUB" stays as it is). */
    private val Tree.label: String
        get() {
            // The main tree is labelled "General" whatever its title.
            if (id == MAIN) return "General"
            val words = suffix.replace(title.toString(), "").trim().split(' ').filter { it.isNotEmpty() }
            // A title that is blank or only a parenthetical falls back to the id, so
            // "polyplus-party.json" gives "Party". The id is non-null here because only owned
            // trees are labelled.
            if (words.isEmpty()) return id!!.removePrefix(PREFIX).removeSuffix(".json").replaceFirstChar { it.uppercase() }
            // "Main Menu Options" becomes "Main menu options".
            return (listOf(words.first()) + words.drop(1).map { word ->
                if (word.drop(1).any { it.isUpperCase() }) word else word.lowercase()
            }).joinToString(" ")
        }

    /** An icon name, or a bundled svg path, for a tree's page. */
    private fun icon(id: String): String = when (id.removePrefix(PREFIX).removeSuffix(".json")) {
        "polyplus" -> "settings"
        "cosmetics" -> "assets/polyplus/ico/stars.svg"
        "lobby" -> "assets/polyplus/mainmenu/minecraft-block.svg"
        "mainmenu" -> "layers"
        "party" -> "assets/polyplus/mainmenu/users-01.svg"
        "pause" -> "assets/polyplus/mainmenu/pause-circle.svg"
        else -> "cog"
    }
}
