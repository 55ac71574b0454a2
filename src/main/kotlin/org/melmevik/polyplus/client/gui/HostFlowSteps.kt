/*
 * Builds the host-a-world wizard and the main-menu dialog that opens it; all choices live in one
 * shared HostFlowState, whose step field picks which block of controls is composed. Step 0 picks
 * the running singleplayer world or a compatible saved world, step 1 toggles friends or whole
 * groups into the invitee set, and any later step shows game mode and session options. The bottom
 * row moves the step counter, and on the last step it launches hostForInvites in a coroutine with
 * an invite callback, then resets the state.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.minecraft.client.gui.screens.Screen
import net.minecraft.world.level.GameType
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.ToggleRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.host.HostWorldManager
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/**
 * The host flow's steps: the world ([HostFlowState.step] 0: the running world or a saved one),
 * who to invite (1: friends and groups, not their direct messages, never [self]), and the world's options (2), whose Host
 * button starts hosting through [hostForInvites] and invites [HostFlowState.invitees] to the session.
 */
@Composable
fun HostFlowSteps(
    flow: HostFlowState,
    screen: Screen,
    friends: List<Friend>,
    groups: List<GroupSummary>,
    self: String,
    onCancel: () -> Unit,
    onReset: () -> Unit,
) {
    // The scope is tied to this composable, so a hosting coroutine started below is cancelled if
    // the flow leaves the composition.
    val scope = rememberCoroutineScope()
    val muted = OneConfigTheme.current.mutedText
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (flow.step) {
            0 -> {
                Text("Which world?", style = OneConfigTheme.current.typography.heading)
                var worlds by remember { mutableStateOf(emptyList<HostWorldManager.HostWorldEntry>()) }
                // The worlds list is remembered inside the step 0 branch, so leaving and
                // re-entering that step reloads it; a failed load shows as an empty list.
                LaunchedEffect(Unit) { worlds = runCatching { HostWorldManager.loadWorlds() }.getOrDefault(emptyList()) }
                if (SocialHosting.singleplayer) {
                    // Choosing the running world clears selected, so step 0's Next then depends on
                    // hostingCurrent together with singleplayer.
                    ToggleRow(SocialHosting.worldName ?: "This world", flow.hostingCurrent, { flow.hostingCurrent = true; flow.selected = null })
                }
                // Incompatible worlds get no row, and a row is checked only while the running
                // world is not chosen and the ids match. Picking a world copies its game mode, so
                // the options step opens on that mode.
                worlds.filter { it.compat != HostWorldManager.Compat.INCOMPATIBLE }.forEach { world ->
                    ToggleRow(world.name, !flow.hostingCurrent && flow.selected?.id == world.id, {
                        flow.hostingCurrent = false
                        flow.selected = world
                        flow.gameMode = world.gameMode
                    })
                }
                // The placeholder appears only when no saved worlds loaded and no singleplayer
                // world is running, because that case would otherwise show no rows.
                if (worlds.isEmpty() && !SocialHosting.singleplayer) Text("No saved worlds yet", color = muted)
            }
            1 -> {
                Text("Invite friends", style = OneConfigTheme.current.typography.heading)
                val names by PlayerNamesRepository.names.collectAsState()
                // The friends' and the groups' members' names are looked up, as the lobby's lists look up the ids they show.
                LaunchedEffect(friends, groups) { PlayerNamesRepository.resolve(friends.map { it.player } + groups.flatMap { it.members }) }
                // Self is never listed, and sorting by the online flag descending puts online
                // friends first. The label uses the resolved name when there is one, otherwise
                // nameOr.
                friends.filter { it.player != self }.sortedByDescending { it.online }.forEach { friend ->
                    ToggleRow(names[friend.player] ?: PlayerNamesRepository.nameOr(friend.player), friend.player in flow.invitees, { on ->
                        flow.invitees = if (on) flow.invitees + friend.player else flow.invitees - friend.player
                    })
                }
                inviteableGroups(groups).forEach { group ->
                    val members = group.members.filter { it != self }
                    // A group row covers its members other than self. It shows as on only when
                    // there is at least one such member and all of them are invited; for example,
                    // members [a, b] with invitees {a} shows off, and turning it on gives {a, b}.
                    // Turning it off removes every member, including ones added one by one.
                    ToggleRow(group.name ?: members.joinToString { names[it] ?: PlayerNamesRepository.nameOr(it) }, members.isNotEmpty() && flow.invitees.containsAll(members), { on ->
                        flow.invitees = if (on) flow.invitees + members else flow.invitees - members.toSet()
                    })
                }
                if (friends.isEmpty() && groups.isEmpty()) Text("Add friends to invite them", color = muted)
            }
            else -> {
                Text("World options", style = OneConfigTheme.current.typography.heading)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one button per GameType entry, and the one matching flow.gameMode
                    // is drawn Primary.
                    GameType.entries.forEach { mode ->
                        TextButton(mode.getName().replaceFirstChar { it.uppercase() }, { flow.gameMode = mode },
                            style = if (flow.gameMode == mode) ControlStyle.Primary else ControlStyle.Secondary)
                    }
                }
                ToggleRow("Allow cheats", flow.allowCheats, { flow.allowCheats = it })
                ToggleRow("Hide my IP (relay the connection)", flow.privateRelay, { flow.privateRelay = it })
                ToggleRow("Share the resource pack", flow.autoShareResourcePack, { flow.autoShareResourcePack = it })
                // This shows an error that a failed host attempt stored in the flow.
                flow.hostError?.let { Text(it, color = OneConfigTheme.current.danger) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton("Cancel", onCancel)
            if (flow.step > 0) TextButton("Back", { flow.step-- })
            // Start over appears only when there is something to clear, which means invitees or an
            // error.
            if (flow.invitees.isNotEmpty() || flow.hostError != null) TextButton("Start over", onReset)
            when {
                // && binds tighter than ||, so Next is always enabled on step 1. On step 0 it
                // needs either the running singleplayer world or a selected saved world.
                flow.step < 2 -> TextButton("Next", { flow.step++ }, style = ControlStyle.Primary,
                    enabled = flow.step != 0 || flow.hostingCurrent && SocialHosting.singleplayer || flow.selected != null)
                else -> TextButton(if (flow.hosting) "Hosting…" else "Host", {
                    // hosting is set before the launch so the button, enabled only while !hosting,
                    // cannot start a second attempt.
                    flow.hosting = true
                    flow.hostError = null
                    scope.launch {
                        hostForInvites(flow, { session -> SocialHosting.invite(session, flow.invitees) }, screen) {
                            // The name recorded is the running world's name or the chosen saved
                            // world's name.
                            SocialHosting.starting(if (flow.hostingCurrent) SocialHosting.worldName else flow.selected?.name)
                            // The invites are out: the flow starts over, so hosting again after Stop hosting begins afresh.
                            flow.reset()
                        }
                    }
                }, style = ControlStyle.Primary, enabled = !flow.hosting)
            }
        }
    }
}

/**
 * The main menu's Host World popup: the host flow's steps in a dialog, starting at the world step
 * (from the menu no world is running) with the saved world [world] chosen when given (a world's Host in
 * the lobby); Cancel or a click outside calls [onDismiss].
 */
@Composable
fun HostWorldFlow(
    origin: Screen,
    friends: List<Friend>,
    groups: List<GroupSummary>,
    selfId: String,
    world: String? = null,
    onDismiss: () -> Unit,
) {
    // This state is remembered for as long as the dialog stays composed, so steps and choices
    // persist across recompositions.
    val flow = remember { HostFlowState(lanChannel = true, onlineChannel = false, initialInvite = false) }
    // The given world is chosen, as a click on its row in the world step chooses it.
    if (world != null) LaunchedEffect(world) {
        // The worlds are loaded again to find the given id. A failed load or no match leaves the
        // choice to the user.
        runCatching { HostWorldManager.loadWorlds() }.getOrDefault(emptyList()).firstOrNull { it.id == world }?.let { flow.hostingCurrent = false; flow.selected = it; flow.gameMode = it.gameMode }
    }
    ModalDialog(onDismiss, 480.dp) {
        // Cancel dismisses the dialog, while Start over only resets the state and keeps the dialog
        // open.
        HostFlowSteps(flow, origin, friends, groups, selfId, onDismiss) { flow.reset() }
    }
}
