package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.world.level.GameType
import org.melmevik.polyplus.client.host.HostWorldManager

/**
 * State of the social window's host flow: which world is hosted ([hostingCurrent] or [selected]),
 * the world's options, who is invited, and whether hosting is running or failed. [lanChannel] and
 * [onlineChannel] are the channels the window offers; [initialInvite] makes the flow start at the
 * invite step.
 */
class HostFlowState(
    val lanChannel: Boolean,
    val onlineChannel: Boolean,
    val initialInvite: Boolean,
) {
    /** True once the player chose to host for friends rather than stay on LAN. */
    var forFriends by mutableStateOf(false)
    /** Players to invite once the hosted session is up. */
    var invitees by mutableStateOf<Set<String>>(emptySet())
    /** The step shown: 0 the world, 1 the invites, 2 the options. */
    var step by mutableStateOf(if (initialInvite) 1 else 0)
    var hostingCurrent by mutableStateOf(true)
    var selected by mutableStateOf<HostWorldManager.HostWorldEntry?>(null)
    var gameMode by mutableStateOf(GameType.SURVIVAL)
    var allowCheats by mutableStateOf(false)
    /** Relay the peer-to-peer traffic, so guests don't see this player's address. */
    var privateRelay by mutableStateOf(false)
    var autoShareResourcePack by mutableStateOf(false)
    var hosting by mutableStateOf(false)
    var hostError by mutableStateOf<String?>(null)

    /** The world pane's heading while the flow is shown. */
    val title: String get() = if (forFriends) "Host for friends" else "Host this world"

    /** Back to the flow's start: nothing chosen, nothing invited, no error. */
    fun reset() {
        forFriends = false
        invitees = emptySet()
        step = if (initialInvite) 1 else 0
        hostingCurrent = true
        selected = null
        gameMode = GameType.SURVIVAL
        allowCheats = false
        privateRelay = false
        autoShareResourcePack = false
        hosting = false
        hostError = null
    }
}
