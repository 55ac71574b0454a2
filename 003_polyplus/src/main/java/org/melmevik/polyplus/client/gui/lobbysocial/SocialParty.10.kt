package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.social.PlayerNamesRepository

// -- Invites + local gating -------------------------------------------------

/** An incoming party invite with decline and join actions. */
@Composable
fun PartyInviteCard(invite: PartyInvite, modifier: Modifier = Modifier) {
    val names by PlayerNamesRepository.names.collectAsState()
    // Collecting the names map makes the card recompose when the sender's name arrives. nameOr
    // covers a sender not yet in the map.
    val senderName = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender)
    PartyCard(
        invite.sender,
        senderName,
        "Party invite · ${PartyCardText.partySize(invite.partySize)}",
        "Decline",
        remember(invite) { { PartyRepository.decline(invite) } },
        "Join party",
        remember(invite) { { PartyRepository.accept(invite) } },
        modifier
    )
}

/** Modal confirm shown when accepting a party invite would leave a current party. */
@Composable
private fun ConfirmLeaveDialog() {
    val pending by PartyRepository.confirmLeave.collectAsState()
    // Nothing is drawn while no invite is waiting on the leave confirmation. Confirming passes
    // true to confirmAccept and cancelling passes false.
    val invite = pending ?: return
    val names by PlayerNamesRepository.names.collectAsState()
    val displayName = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender)
    ConfirmDialog(
        "You're already in a party",
        "Leave it and join $displayName's party?",
        "Leave and join",
        "Cancel",
        null,
        false,
        true,
        remember { { PartyRepository.confirmAccept(true) } },
        remember { { PartyRepository.confirmAccept(false) } }
    )
}

/** Describes what happens to the current world or server before joining the party. */
private fun leaveWorldText(pending: PartyJoin.Pending): String = when (pending.here) {
    PartyJoin.Here.SINGLEPLAYER -> "Your world saves first, then you join ${pending.target}."
    PartyJoin.Here.HOSTING -> "Your world saves and closes for everyone in it, then you join ${pending.target}."
    // A server join with no known address falls back to the generic "this world" wording.
    PartyJoin.Here.SERVER -> pending.address?.let { "You leave $it and join ${pending.target}." }
        ?: "You leave this world and join ${pending.target}."
}

/** Modal explaining what happens to the current world before accepting a party invite. */
@Composable
private fun LeaveWorldDialog() {
    // Nothing is shown unless a join is pending.
    val pending = PartyJoin.pending ?: return
    val problem = pending.problem
    // Remembering the reference keeps the same dismiss callback across recompositions. Dismissing
    // the modal cancels the pending join.
    val dismiss = remember { PartyJoin::cancel }
    ModalDialog(dismiss) {
        leaveWorldContent(problem, pending, this)
    }
}

/** Shown before joining voice; explains how voice is routed. */
@Composable
private fun VoiceNoticeDialog() {
    // Accepting or dismissing the notice is left to PartyVoice.
    ConfirmDialog(
        "Party voice",
        "Voice goes through Epic Online Services. On Linux, and when that isn't available, it goes peer-to-peer through Epic relays. Your microphone only turns on when you join voice.",
        "Join voice",
        "Cancel",
        themedIcon("assets/polyplus/mainmenu/microphone-01.svg"),
        false,
        true,
        remember { PartyVoice::acceptNotice },
        remember { PartyVoice::dismissNotice }
    )
}
