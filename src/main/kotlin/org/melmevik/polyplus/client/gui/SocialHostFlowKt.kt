/*
 * Starts peer-to-peer hosting, either of the current world or of the selected entry, from the
 * settings held in the host flow state. The invite callback receives exported state during setup,
 * and failures are turned into a readable message on that state.
 */
package org.melmevik.polyplus.client.gui

import net.minecraft.class_437
import org.melmevik.polyplus.client.host.HostWorldManager
import org.melmevik.polyplus.client.social.toUserMessage

private suspend fun hostFromInviteFriends(
    state: HostFlowState,
    invite: (String) -> Unit,
    screen: class_437,
    onHosted: () -> Unit,
) {
    val result = if (state.hostingCurrent) {
        HostWorldManager.hostCurrentWorldViaP2P(
            mode = state.gameMode,
            allowCheats = state.allowCheats,
            privateRelay = state.privateRelay,
            autoSharePack = state.autoShareResourcePack,
            onExportState = invite,
        )
    } else {
        // With no entry selected it returns before any hosting call, leaving the state unchanged.
        val entry = state.selected ?: return
        HostWorldManager.hostViaP2P(
            from = screen,
            entry = entry,
            mode = state.gameMode,
            allowCheats = state.allowCheats,
            privateRelay = state.privateRelay,
            autoSharePack = state.autoShareResourcePack,
            onExportState = invite,
        )
    }
    result.onSuccess { onHosted() }
    // A failure clears the hosting flag and shows the error's user message, or the fallback text.
    result.exceptionOrNull()?.let {
        state.hosting = false
        state.hostError = it.toUserMessage("Couldn't start hosting. Check your internet connection and try again.")
    }
}
