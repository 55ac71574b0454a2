/*
 * Turns this mod's OneConfig config trees into settings entries that open OneConfig's mod config
 * page for each tree. entries() reads the active trees and keeps those owned() accepts. It puts
 * the main file first, orders the rest by label(), and builds each entry's focus, title and icon
 * from the tree id. Any exception while reading the trees yields an empty list.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Tree
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigDestination
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages

object OneClientConfigs {
    private const val MAIN = "polyplus.json"
    private const val PREFIX = "polyplus-"
    /**
     * Matches a trailing parenthesised part with surrounding spaces, so "Lobby Settings (Beta)"
     * becomes "Lobby Settings".
     */
    private val suffix = Regex("\\s*\\([^)]*\\)\\s*$")

    fun entries(): List<SettingsEntry> = runCatching {
        ConfigManager.active().trees().toList()
    }.getOrDefault(emptyList())
        .filter(::owned)
        .sortedWith(compareBy({ it.id != MAIN }, ::label))
        .map { tree ->
            val id = tree.id!!
            SettingsEntry(
                focus = "oneclient:config:$id",
                title = label(tree),
                iconRef = icon(id),
                owner = SettingsOwner.OneClient,
                group = SettingsGroup.OneClient,
                open = { screen -> SettingsMemory.returnOnClose(screen) { open(id) } },
            )
        }

    /**
     * Accepts only the main file or prefixed ids that have a title; any hidden metadata other than
     * null or false hides the tree.
     */
    private fun owned(tree: Tree): Boolean {
        val id = tree.id ?: return false
        if (id != MAIN && !id.startsWith(PREFIX)) return false
        if (tree.title == null) return false
        val hidden: Any? = tree.getMetadata("hidden")
        return hidden == null || hidden == false
    }

    private fun open(id: String) {
        OneConfigUI.open(OneConfigDestination.ModConfig(OneConfigPages.modConfig(id)))
    }

    /**
     * Keeps the first word and lowercases later words unless they have an uppercase letter after
     * their first character, so "Lobby Settings HUD" becomes "Lobby settings HUD". An empty title
     * falls back to the id, so "polyplus-party.json" becomes "Party".
     */
    private fun label(tree: Tree): String {
        if (tree.id == MAIN) return "General"
        val cleaned = suffix.replace(tree.title.toString(), "").trim()
        val words = cleaned.split(' ').filter(String::isNotEmpty)
        if (words.isEmpty()) {
            return tree.id!!.removePrefix(PREFIX).removeSuffix(".json")
                .replaceFirstChar { it.uppercase() }
        }
        val rest = words.drop(1).map { if (it.drop(1).any(Char::isUpperCase)) it else it.lowercase() }
        return (listOf(words.first()) + rest).joinToString(" ")
    }

    /**
     * Matches on the id without prefix and ".json"; ids with no match get "cog".
     */
    private fun icon(id: String): String = when (id.removePrefix(PREFIX).removeSuffix(".json")) {
        "cosmetics" -> "assets/polyplus/ico/stars.svg"
        "lobby" -> "assets/polyplus/mainmenu/minecraft-block.svg"
        "mainmenu" -> "layers"
        "party" -> "assets/polyplus/mainmenu/users-01.svg"
        "pause" -> "assets/polyplus/mainmenu/pause-circle.svg"
        "polyplus" -> "settings"
        else -> "cog"
    }
}
