package org.melmevik.polyplus.client.gui

import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.host.HostWorldManager
import org.melmevik.polyplus.client.social.toUserMessage

/** Runs the P2P host for the "invite friends" popup, either for the current world or
 *  the selected one. On success [onHosted] is called; on failure the hosting flag is
 *  cleared and the reason is shown as the host error. */
suspend fun hostForInvites(
    state: HostFlowState,
    invite: (String) -> Unit,
    screen: Screen,
    onHosted: () -> Unit,
) {
    // The current world wins over a selection. With neither, the result is null and the state is
    // left unchanged.
    val result = when {
        state.hostingCurrent -> HostWorldManager.hostCurrentWorldViaP2P(
            state.gameMode,
            state.allowCheats,
            state.privateRelay,
            state.autoShareResourcePack,
            invite,
        )
        else -> state.selected?.let {
            HostWorldManager.hostViaP2P(
                screen,
                it,
                state.gameMode,
                state.allowCheats,
                state.privateRelay,
                state.autoShareResourcePack,
                invite,
            )
        }
    } ?: return

    // On success, hosting and hostError stay as they are; only onHosted runs.
    if (result.isSuccess) {
        onHosted()
        return
    }
    val error = result.exceptionOrNull() ?: return
    // Clearing hosting on failure lets the popup offer hosting again next to the error.
    state.hosting = false
    state.hostError = error.toUserMessage(
        "Couldn't start hosting. Check your internet connection and try again.",
    )
}
