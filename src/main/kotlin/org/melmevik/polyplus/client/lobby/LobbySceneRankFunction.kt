/*
 * Wraps LobbySceneStore.rank as a function value, so an entry's rank can be passed wherever a
 * function from entry to Double is expected.
 */
package org.melmevik.polyplus.client.lobby

private class LobbySceneRankFunction : (LobbySceneEntry) -> Double {
    override fun invoke(entry: LobbySceneEntry): Double = LobbySceneStore.rank(entry)
}
