package org.melmevik.polyplus.client.gui

import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.host.HostWorldManager
import org.melmevik.polyplus.client.social.toUserMessage

/**
 * Starts hosting for the invite-friends modal: the current world when
 * [HostFlowState.hostingCurrent] is set, otherwise the selected saved world. Success runs
 * [onHosted]; failure stops hosting and stores a user-facing error in [state].
 */
internal class InviteFriendsHostAction(
    private val state: HostFlowState,
    private val invite: (String) -> Unit,
    private val screen: C_85740840,
    private val onHosted: () -> Unit,
) {
    suspend operator fun invoke() {
        val result = if (state.hostingCurrent) {
            HostWorldManager.hostCurrentWorldViaP2P(
                state.gameMode,
                state.allowCheats,
                state.privateRelay,
                state.autoShareResourcePack,
                invite,
            )
        } else {
            // With no selected world, this returns without hosting, calling onHosted, or touching
            // hosting or hostError.
            val entry = state.selected ?: return
            HostWorldManager.hostViaP2P(
                screen,
                entry,
                state.gameMode,
                state.allowCheats,
                state.privateRelay,
                state.autoShareResourcePack,
                invite,
            )
        }
        // A Result is either success or failure, so exactly one of onHosted and the error branch
        // runs.
        if (result.isSuccess) onHosted()
        result.exceptionOrNull()?.let { e ->
            state.hosting = false
            state.hostError = e.toUserMessage("Couldn't start hosting. Check your internet connection and try again.")
        }
    }
}
