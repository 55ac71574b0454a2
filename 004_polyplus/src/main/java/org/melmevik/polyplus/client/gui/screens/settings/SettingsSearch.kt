package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.unmapped.C_85740840

/** The flattened search index: one hit per tab plus one per searchable row
 * the tab contributes. */
object SettingsSearch {
    fun index(nodes: List<SettingsNode>, parent: () -> C_85740840): List<SettingsHit> =
        nodes.flatMap { node ->
            node.tabs.flatMap { tab ->
                listOf(SettingsHit(node, tab, null)) +
                    tab.items(parent).map { SettingsHit(node, tab, it) }
            }
        }

    fun filter(index: List<SettingsHit>, query: String): List<SettingsHit> {
        val q = query.lowercase()
        val tokens = q.split(' ').filter { it.isNotBlank() }
        // A blank or all-space query yields no hits rather than the whole index.
        if (tokens.isEmpty()) return emptyList()
        // Sorting comes before distinctBy, so of duplicate hits the best-scoring one is kept; at
        // most 80 are returned.
        return index
            .mapNotNull { hit -> score(hit, tokens)?.let { hit to it } }
            .sortedByDescending { it.second }
            .map { it.first }
            .distinctBy { listOf(it.node.id, it.tab.id, it.path, it.label, it.item?.detail, it.item?.focus) }
            .take(80)
    }

    // Every query token must match something (label, path, or row detail);
    // label hits outrank path-only hits, and page hits outrank item hits so
    // typing a page's name lands on the page.
    private fun score(hit: SettingsHit, tokens: List<String>): Int? {
        val label = hit.label.lowercase()
        val path = hit.path.lowercase()
        val detail = hit.item?.detail.orEmpty().lowercase()
        // Page hits start at 1: for "vid", a page labelled "Video" scores 5 and an item labelled
        // "Video" scores 4.
        var s = if (hit.item == null) 1 else 0
        for (t in tokens) {
            s += when {
                label.startsWith(t) -> 4
                label.contains(t) -> 3
                path.contains(t) -> 1
                // A detail-only match adds nothing but keeps the hit from being dropped.
                detail.contains(t) -> 0
                else -> return null
            }
        }
        return s
    }

    private fun SettingsTab.items(parent: () -> C_85740840): List<SettingsSearchItem> {
        // Tabs with an external entry contribute only their page hit.
        if (entry.external != null) return emptyList()
        // Copied to locals so the null checks below smart-cast.
        val provider = provider
        val category = entry.category
        return try {
            when {
                provider != null -> provider.search(entry, parent)
                category == SettingsCategory.Video ->
                    if (SettingsPlatform.sodium) emptyList() else SettingsPlatform.videoSections().searchItems()
                category != null -> SettingsPages.provider(category)?.search(category, parent) ?: emptyList()
                else -> emptyList()
            }
        } catch (e: Throwable) {
            // A failing provider must not wipe the whole index.
            emptyList()
        }
    }
}
