package org.melmevik.polyplus.client.gui.screens.settings

import java.util.Locale
import net.minecraft.client.gui.screens.Screen

/**
 * Index + filter for the settings tab's search.
 */
object SettingsSearch {

    /** Index [nodes]' tabs: one hit per tab plus one per searchable item of that tab. */
    fun index(nodes: List<SettingsNode>, parent: () -> Screen): List<SettingsHit> = nodes.flatMap { node ->
        node.tabs.flatMap { tab ->
            listOf(SettingsHit(node = node, tab = tab, item = null)) +
                items(tab, parent).map { item -> SettingsHit(node = node, tab = tab, item = item) }
        }
    }

    /** Rank [index] against [query] (case-insensitive, every token must match); best first, capped
     *  at 80 results. A blank query matches nothing. */
    fun filter(index: List<SettingsHit>, query: String): List<SettingsHit> {
        // Splitting on single spaces leaves empty tokens for runs of spaces, which are dropped: "
        // fov  max" gives ["fov", "max"].
        val tokens = query.lowercase().split(' ').filter { it.isNotBlank() }
        if (tokens.isEmpty()) return emptyList()
        return index
            .mapNotNull { hit -> score(hit, tokens)?.let { hit to it } }
            .sortedByDescending { it.second }
            .map { it.first }
            // Collapse hits that point at the same target before taking the best 80.
            .distinctBy { listOf(it.node.id, it.tab.id, it.path, it.label, it.item?.detail, it.item?.focus) }
            .take(80)
    }

    /** Score one entry (`null` = no match): every token must appear in the label, path or detail.
     *  Label weighted over section path, detail only a tiebreaker. */
    private fun score(hit: SettingsHit, tokens: List<String>): Int? {
        val label = hit.label.lowercase()
        val path = hit.path.lowercase()
        val context = hit.item?.detail.orEmpty().lowercase()
        // A tab hit gets one extra point so it outranks its own items on equal token scores. For
        // "video", tab "Video" scores 5 and item "Video Mode" scores 4.
        var score = if (hit.item == null) 1 else 0
        for (token in tokens) {
            score += when {
                label.startsWith(token) -> 4
                label.contains(token) -> 3
                path.contains(token) -> 1
                // A detail match adds nothing, but it still keeps the hit from being rejected.
                context.contains(token) -> 0
                else -> return null
            }
        }
        return score
    }

    /** Searchable items of one tab; external tabs and failures contribute none. */
    private fun items(tab: SettingsTab, parent: () -> Screen): List<SettingsSearchItem> {
        val entry = tab.entry
        if (entry.external != null) return emptyList()

        val provider = tab.provider
        val category = entry.category
        return try {
            when {
                provider != null -> provider.search(entry, parent)
                category == SettingsCategory.Video -> {
                    // With Sodium present, vanilla video sections are not indexed.
                    if (SettingsPlatform.sodium) emptyList()
                    else searchItems(SettingsPlatform.videoSections())
                }
                category != null -> SettingsPages.provider(category)?.search(category, parent) ?: emptyList()
                else -> emptyList()
            }
        } catch (_: Throwable) {
            // A failing provider drops only this tab's items. The tab's own hit is still indexed.
            emptyList()
        }
    }
}
