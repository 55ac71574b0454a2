/*
 * Describes one step of a spot action as a value, and each step carries only what it needs: the
 * action, a progress value, or the final report.
 */
package org.melmevik.polyplus.client.lobby

/** Progress of the lobby spot action currently in flight. */
sealed interface LobbySpotState {
    data object Idle : LobbySpotState
    data class Blocked(val action: LobbySpotAction, val reason: String) : LobbySpotState
    data class Waiting(val action: LobbySpotAction) : LobbySpotState
    data class Surveying(val action: LobbySpotAction, val progress: Float) : LobbySpotState
    /**
     * This is the only step that does not carry the action.
     */
    data class Saving(val progress: Float) : LobbySpotState
    data class Done(
        val action: LobbySpotAction,
        val report: LobbySceneScore.Report,
        val saved: Boolean,
        val message: String
    ) : LobbySpotState
}
