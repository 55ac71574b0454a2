package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore

// Search and grouping for the scene browser.

/** Whether [entry] survives the search query. Every word must match somewhere. */
fun matchesQuery(entry: LobbySceneEntry, query: String): Boolean {
    // Runs of spaces yield empty words, which are dropped, so a blank query matches every entry.
    val words = query.lowercase().split(' ').filter(String::isNotBlank)
    if (words.isEmpty()) return true

    val haystack = listOf(
        entry.label,
        LobbySceneStore.worldName(entry),
        biomeName(entry.biome),
        entry.world,
    ).joinToString(" ").lowercase()

    // Plain substring match on lowercased text: "spa" matches a label "Spawn".
    return words.all(haystack::contains)
}

internal fun sceneItems(
    captures: List<LobbySceneEntry>,
    query: SceneQuery,
): List<SceneItem> {
    // A capture sits in exactly one section: Favourites, or otherwise its world
    // group when sorted by world and Your captures for every other sort.
    val shown = captures.filter { query.filter.matches(it) && matchesQuery(it, query.text) }
        .sortedWith(order(query.sort))
    val fresh = query.filter == SceneFilter.ALL
    // Bundled scenes only appear when no type filter is active.
    val bundled = if (fresh) LobbySceneStore.bundledScenes.filter { matchesQuery(it, query.text) } else emptyList()

    return buildList {
        // The stable top row, shown only when nothing narrows the list.
        if (fresh && query.text.isBlank()) add(SceneItem.Automatic)

        section("favourites", "Favourites", shown.filter { it.favourite })

        val rest = shown.filterNot { it.favourite }
        if (query.sort == SceneSort.WORLD) {
            worlds(rest)
        } else {
            section("captures", "Your captures", rest)
        }

        // Empty state under its own heading when there are no captures at all.
        if (fresh && query.text.isBlank() && captures.isEmpty()) {
            add(SceneItem.Header("header:captures", "Your captures"))
            add(SceneItem.NoCaptures)
        }

        section("bundled", "Melmevik scenes", bundled)
    }
}

private fun MutableList<SceneItem>.section(key: String, title: String, entries: List<LobbySceneEntry>) {
    // An empty section adds no header, so nothing is shown for it.
    if (entries.isEmpty()) return
    add(SceneItem.Header("header:$key", title))
    entries.mapTo(this) { SceneItem.Scene(it) }
}

private fun MutableList<SceneItem>.worlds(entries: List<LobbySceneEntry>) {
    // Groups keep the sorted order of shown; they are ordered by display name ignoring case but
    // keyed by world, so two worlds sharing a name stay separate sections.
    entries.groupBy { it.world }
        .values
        .sortedBy { LobbySceneStore.worldName(it.first()).lowercase() }
        .forEach { group ->
            section("world:${group.first().world}", LobbySceneStore.worldName(group.first()), group)
        }
}

private fun order(sort: SceneSort): Comparator<LobbySceneEntry> = when (sort) {
    SceneSort.NEWEST, SceneSort.WORLD -> compareByDescending { it.capturedAt }
    SceneSort.OLDEST -> compareBy { it.capturedAt }
    // Equal labels, ignoring case, fall back to newest first.
    SceneSort.NAME -> compareBy<LobbySceneEntry> { it.label.lowercase() }.thenByDescending { it.capturedAt }
}
