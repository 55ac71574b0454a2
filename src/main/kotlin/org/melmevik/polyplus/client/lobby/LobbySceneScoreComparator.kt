/*
 * Orders scene entries by ascending score, so sorting with this comparator puts the lowest-scored
 * entry first.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.comparisons.compareValues

private class LobbySceneScoreComparator : Comparator<LobbySceneEntry> {
    override fun compare(a: LobbySceneEntry, b: LobbySceneEntry): Int = compareValues(a.score, b.score)
}
