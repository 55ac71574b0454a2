package org.melmevik.polyplus.client.gui.screens.settings

import org.melmevik.polyplus.client.gui.screens.packs.PackSettingsPages
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Resolves the [SettingsPageProvider] for a category, plus the extension registry.
 *
 * Built-in providers cover General / Input / Packs.
 *
 * Extra entries register at runtime via [register]. [nodes] merges everything into a single ordered list,
 * applying each entry's [SettingsPlacement]; entries without a resolvable placement go after the last entry
 * of the same [SettingsEntry.group].
 */
object SettingsPages {

    private val providers: List<SettingsPageProvider> = listOf(
        GeneralSettingsPages,
        InputSettingsPages,
        PackSettingsPages,
    )

    /**
     * nodes iterates a snapshot, so register may run concurrently.
     */
    private val extensions = CopyOnWriteArrayList<SettingsEntryProvider>()

    fun provider(category: SettingsCategory): SettingsPageProvider? =
        providers.firstOrNull { it.handles(category) }

    /** Adds a provider whose entries are merged into [nodes]; registering the same provider twice is a no-op. */
    fun register(provider: SettingsEntryProvider) {
        if (provider !in extensions) extensions += provider
    }

    /**
     * The complete, ordered node list: built-ins, then every registered extension's entries, then
     * [trailing]. Placement does the threading.
     */
    fun nodes(
        builtIn: List<SettingsEntry>,
        trailing: List<SettingsEntry> = emptyList(),
    ): List<SettingsNode> {
        val result = mutableListOf<Building>()
        for (entry in builtIn) place(result, entry, provider = null)
        for (provider in extensions) {
            // A throwing extension contributes no entries instead of breaking the whole list.
            val contributed = runCatching { provider.entries() }.getOrElse { emptyList() }
            for (entry in contributed) place(result, entry, provider)
        }
        for (entry in trailing) place(result, entry, provider = null)
        return result.map { it.toNode() }
    }

    private class Building(val entry: SettingsEntry, val provider: SettingsEntryProvider?) {
        /**
         * The first tab is always the node's own entry.
         */
        val tabs = mutableListOf<Pair<SettingsEntry, SettingsEntryProvider?>>(entry to provider)
    }

    /**
     * Place [entry]; a [SettingsPlacement.TabIn] either becomes a tab of the already-placed category or —
     * if that category isn't present — becomes a top-level node so it's never lost.
     */
    private fun place(result: MutableList<Building>, entry: SettingsEntry, provider: SettingsEntryProvider?) {
        val tabIn = entry.placement as? SettingsPlacement.TabIn
        if (tabIn != null) {
            // Only categories placed earlier can host; a TabIn listed before its category becomes
            // a top-level node.
            val host = result.firstOrNull { it.entry.id == tabIn.categoryId }
            if (host != null) {
                // Re-declaring a tab id moves that single nav slot to the new position instead of duplicating it.
                result.forEach { node -> node.tabs.removeAll { it.first.id == entry.id && node.entry.id != entry.id } }
                host.tabs.insert(entry to provider, tabIn.at) { it.first.id }
                return
            }
        }
        // A repeated top-level id replaces the earlier node, dropping the tabs it had gathered.
        result.removeAll { it.entry.id == entry.id }
        val index = indexFor(result, entry.placement) { it.entry.id } ?: run {
            val lastSameGroup = result.indexOfLast { it.entry.group == entry.group }
            // lastSameGroup is -1 when no entry shares the group, so the entry then goes at the
            // end.
            if (lastSameGroup + 1 > 0) lastSameGroup + 1 else result.size
        }
        // For Replace, the target is already removed and its old index reused.
        result.add(index.coerceIn(0, result.size), Building(entry, provider))
    }

    private fun <T> MutableList<T>.insert(item: T, at: SettingsPlacement, idOf: (T) -> String) {
        val index = indexFor(this, at, idOf) ?: size
        add(index.coerceIn(0, size), item)
    }

    /** Resolve a placement to a concrete insertion index against [list]. Returns `null` for tab/end/unresolvable. */
    private fun <T> indexFor(list: MutableList<T>, at: SettingsPlacement, idOf: (T) -> String): Int? = when (at) {
        is SettingsPlacement.After -> list.indexOfFirst { idOf(it) == at.id }.let { if (it >= 0) it + 1 else null }
        is SettingsPlacement.Before -> list.indexOfFirst { idOf(it) == at.id }.takeIf { it >= 0 }
        is SettingsPlacement.Replace -> list.indexOfFirst { idOf(it) == at.id }
            .takeIf { it >= 0 }
            ?.also { list.removeAt(it) }
        // A TabIn whose category is missing falls back to the caller's default position.
        is SettingsPlacement.TabIn, SettingsPlacement.End -> null
    }

    /**
     * Stamp collision-free tab labels: distinct labels kept as-is; clashing labels get the owner's name
     * prepended, and labels that still repeat get a `Label N` suffix.
     */
    private fun Building.toNode(): SettingsNode {
        // Two "Video" tabs from owners A and B become "A Video" and "B Video"; if both are A's,
        // they become "A Video" and "A Video 2".
        val baseLabels = tabs.map { (it.first.tabLabel ?: it.first.label) }
        val labels = baseLabels.mapIndexed { index, label ->
            val owner = tabs[index].first.owner.name
            // Clashes are counted case-insensitively, so "Video" and "video" both get an owner
            // prefix.
            if (baseLabels.count { it.equals(label, ignoreCase = true) } > 1 && !label.contains(owner, true)) {
                owner + " " + label
            } else label
        }
        val seen = mutableMapOf<String, Int>()
        val built = tabs.mapIndexed { index, (e, p) ->
            val label = labels[index]
            val key = label.lowercase()
            // merge returns the running count per lowercased label, starting at 1.
            val occurrence = seen.merge(key, 1, Int::plus)!!
            SettingsTab(e, p, if (occurrence > 1) "$label $occurrence" else label)
        }
        return SettingsNode(entry, provider, built)
    }
}
