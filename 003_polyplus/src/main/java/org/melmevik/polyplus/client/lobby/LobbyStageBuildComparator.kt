/*
 * Orders stage candidates by quality, highest first, because the arguments to compareValues are
 * swapped.
 */
package org.melmevik.polyplus.client.lobby

internal class LobbyStageBuildComparator : Comparator<LobbyStage.Candidate> {
    override fun compare(a: LobbyStage.Candidate, b: LobbyStage.Candidate): Int = compareValues(b.quality, a.quality)
}
