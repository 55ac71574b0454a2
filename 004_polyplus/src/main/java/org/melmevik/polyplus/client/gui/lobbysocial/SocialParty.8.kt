package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.social.PlayerNamesRepository

// An incoming party invite, with buttons to join or decline it.
@Composable
fun PartyInviteCard(invite: PartyInvite, modifier: Modifier = Modifier) {
    // Names are collected as state so the card recomposes when a sender's name arrives. nameOr
    // covers senders not yet in the map.
    val names by PlayerNamesRepository.names.collectAsState()
    PartyCard(
        invite.sender,
        names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender),
        "Party invite · ${PartyCardText.partySize(invite.partySize)}",
        "Decline",
        remember(invite) { { PartyRepository.decline(invite) } },
        "Join party",
        remember(invite) { { PartyRepository.accept(invite) } },
        modifier,
    )
}

// You were invited to another party while in a party of your own. Accepting leaves yours.
@Composable
private fun ConfirmLeaveDialog() {
    // Nothing is composed while confirmLeave is null. The dialog shows only while an invite is
    // waiting on this choice.
    val invite = PartyRepository.confirmLeave.collectAsState().value ?: return
    val names by PlayerNamesRepository.names.collectAsState()
    val who = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender)
    ConfirmDialog(
        title = "You're already in a party",
        description = "Leave it and join $who's party?",
        confirmText = "Leave and join",
        onConfirm = remember { { PartyRepository.confirmAccept(true) } },
        onCancel = remember { { PartyRepository.confirmAccept(false) } },
    )
}

// What joining a party does to the world you're in.
private fun leaveWorldText(pending: PartyJoin.Pending): String = when (pending.here) {
    PartyJoin.Here.SINGLEPLAYER -> "Your world saves first, then you join ${pending.target}."
    PartyJoin.Here.HOSTING -> "Your world saves and closes for everyone in it, then you join ${pending.target}."
    // The server address may be null, and then the text names no server.
    PartyJoin.Here.SERVER -> pending.address
        ?.let { "You leave $it and join ${pending.target}." }
        ?: "You leave this world and join ${pending.target}."
}

// The world you're in is about to be given up for a party, so that trade is shown before it happens.
@Composable
private fun LeaveWorldDialog() {
    val pending = PartyJoin.pending ?: return
    val problem = pending.problem
    // Remembered so onDismissRequest gets the same function instance on every recomposition.
    val cancel = remember { PartyJoin::cancel }
    ModalDialog(
        onDismissRequest = cancel,
        title = { leaveWorldTitle(problem) },
        buttons = { leaveWorldButtons(problem, pending, this) },
    ) {
        leaveWorldBody(problem, pending, this)
    }
}

// Tells the player how party voice is carried before the microphone is used.
@Composable
private fun VoiceNoticeDialog() {
    ConfirmDialog(
        title = "Party voice",
        description = "Voice goes through Epic Online Services. On Linux, and when that isn't available, it goes peer-to-peer through Epic relays. Your microphone only turns on when you join voice.",
        confirmText = "Join voice",
        onConfirm = remember { { PartyVoice.acceptNotice() } },
        onCancel = remember { PartyVoice::dismissNotice },
        iconAsset = "assets/polyplus/mainmenu/microphone-01.svg",
    )
}
