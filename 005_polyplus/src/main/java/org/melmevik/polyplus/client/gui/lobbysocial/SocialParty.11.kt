/*
 * Compose UI for party invites: a card that offers joining or declining an invite, and dialogs
 * that stand between the player and a join. Display names come from the observed
 * PlayerNamesRepository map, falling back to nameOr when the sender has no entry yet. The
 * leave-party and leave-world dialogs draw only while their repository state holds a pending
 * request. Their buttons hand the player's choice back to PartyRepository, PartyJoin or
 * PartyVoice.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import org.melmevik.design.ui.components.ConfirmDialog
import org.melmevik.design.ui.components.ModalDialog
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.social.PlayerNamesRepository

@Composable
fun PartyInviteCard(invite: PartyInvite, modifier: Modifier = Modifier) {
    // Collecting the names flow as state recomposes the card when the sender's name arrives later.
    val names by PlayerNamesRepository.names.collectAsState()
    PartyCard(
        uuid = invite.sender,
        name = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender),
        kicker = "Party invite · ${PartyCardText.partySize(invite.partySize)}",
        secondaryLabel = "Decline",
        secondary = { PartyRepository.decline(invite) },
        primaryLabel = "Join party",
        primary = { PartyRepository.accept(invite) },
        modifier = modifier,
    )
}

/** Asks before leaving the current party to join the inviter's. */
@Composable
private fun ConfirmLeaveDialog() {
    // Draws nothing unless PartyRepository holds an invite waiting for confirmation.
    val pending = PartyRepository.confirmLeave.collectAsState().value ?: return
    val names by PlayerNamesRepository.names.collectAsState()
    val inviter = names[pending.sender] ?: PlayerNamesRepository.nameOr(pending.sender)
    // Both buttons answer through confirmAccept: true for confirm, false for cancel.
    ConfirmDialog(
        title = "You're already in a party",
        message = "Leave it and join $inviter's party?",
        confirmText = "Leave and join",
        onConfirm = { PartyRepository.confirmAccept(true) },
        onCancel = { PartyRepository.confirmAccept(false) },
    )
}

/** Describes what joining does to the world you are currently in. */
private fun leaveWorldText(pending: PartyJoin.Pending): String =
    when (pending.here) {
        PartyJoin.Here.SINGLEPLAYER -> "Your world saves first, then you join ${pending.target}."
        PartyJoin.Here.HOSTING -> "Your world saves and closes for everyone in it, then you join ${pending.target}."
        // For a server, the message names the address only when the pending join has one.
        PartyJoin.Here.SERVER -> pending.address?.let { "You leave $it and join ${pending.target}." }
            ?: "You leave this world and join ${pending.target}."
    }

@Composable
private fun LeaveWorldDialog() {
    // The dialog exists only while PartyJoin has a pending join, and dismissing it calls cancel.
    val pending = PartyJoin.pending ?: return
    // The same problem value goes to the title, buttons and body helpers, so all three describe
    // one state.
    val problem = pending.problem
    ModalDialog(
        onDismissRequest = { PartyJoin.cancel() },
        title = { leaveWorldDialogTitle(problem) },
        buttons = { leaveWorldDialogButtons(problem, pending) },
        body = { leaveWorldDialogBody(problem, pending) },
    )
}

/** Explains how party voice works before joining it. */
@Composable
private fun VoiceNoticeDialog() {
    // Confirm and cancel map straight to PartyVoice's acceptNotice and dismissNotice.
    ConfirmDialog(
        title = "Party voice",
        message = "Voice goes through Epic Online Services. On Linux, and when that " +
            "isn't available, it goes peer-to-peer through Epic relays. Your " +
            "microphone only turns on when you join voice.",
        confirmText = "Join voice",
        onConfirm = PartyVoice::acceptNotice,
        onCancel = PartyVoice::dismissNotice,
        icon = "assets/polyplus/mainmenu/microphone-01.svg",
    )
}
