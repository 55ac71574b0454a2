package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

@Composable
private fun partyDetail(party: Party): String {
    val talking = partyCells(party).firstOrNull { it.speaking }?.name
    // The first speaking member wins, so with two people talking only one is named; otherwise this
    // shows a count such as "3 of 8".
    return if (talking != null) "$talking talking" else "${party.members.size} of 8"
}

@Composable
private fun PartyChip(
    window: SocialWindowState,
    snapshot: SocialSnapshot,
    modifier: Modifier,
) {
    val party = PartyRepository.party.collectAsState().value
    val picking = remember { mutableStateOf(false) }
    // Only a thread flagged as party whose id equals the current party's chat group counts, and
    // its unread flag drives the chip's dot.
    val thread = snapshot.threads.firstOrNull {
        it.party && party?.chatGroupId == it.id
    }

    Box(modifier) {
        val chipTitle = if (party == null) "Start a party" else "Party"
        // No detail line while there is no party.
        val chipDetail = party?.let { partyDetail(it) }
        PinnedChip(
            title = chipTitle,
            detail = chipDetail,
            modifier = Modifier.fillMaxWidth(),
            selected = window.view == WindowView.Party,
            unread = thread?.unread == true,
            onClick = remember(party, window) {
                {
                    when {
                        // Without a party, the chip opens the destination picker.
                        party == null -> picking.value = true

                        else -> window.showParty()
                    }
                }
            },
            face = { if (party == null) Icon(GSIcons.ROCKET, tint = GS.accentText) },
        )
        if (picking.value) {
            EscapeCloses(remember { { picking.value = false } })
            Popup(
                // Below the chip, aligned to its start.
                popupPositionProvider = rememberAnchoredPosition(Placement.BelowStart, gap = 2.dp),
                onDismissRequest = remember { { picking.value = false } },
                properties = PopupProperties(focusable = true),
            ) {
                LaunchDestination(
                    standalone = true,
                    inProgress = false,
                    onLobby = { PartyServers.launchToLobby() },
                    onMenu = { PartyServers.launchToMenu() },
                )
            }
        }
    }
}

/**
 * Chip for the current world.
 */
@Composable
private fun WorldChip(
    window: SocialWindowState,
    snapshot: SocialSnapshot,
    modifier: Modifier,
) {
    val hosting = snapshot.hosting
    // Shown while hosting, or in singleplayer even when the world is not hosted.
    if (hosting == null && !SocialHosting.singleplayer) return
    PinnedChip(
        title = "World",
        detail = if (hosting != null) "Hosting" else if (window.lanOpen) "On LAN" else "Private",
        modifier = modifier,
        selected = window.view == WindowView.World,
        onClick = remember(window) { { window.showWorld() } },
        face = { Icon(GSIcons.BROADCAST) },
    )
}
