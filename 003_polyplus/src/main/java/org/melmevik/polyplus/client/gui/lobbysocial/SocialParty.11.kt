package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene

/** One button for this friend's party-invite action. The filled variant uses the primary style
 *  while the action is enabled and drops the icon. Renders an empty spacer when there's no action. */
@Composable
fun PartyInvitePrompt(friendId: String, modifier: Modifier = Modifier, filled: Boolean = false) {
    // Both flows are collected here so the button recomposes whenever the party or the outgoing
    // invites change.
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // With no action, the spacer gets a bare Modifier rather than the caller's modifier, so it
    // takes none of its height or size. The early return keeps the button from being built.
    val action = partyInviteItem(friendId, party, outgoing) ?: run { Spacer(Modifier); return }
    TextButton(
        action.label, icon = (if (!filled) action.icon else null)?.themedIcon(), modifier = modifier.height(38.dp),
        style = if (filled && action.enabled) ButtonStyle.Primary else ButtonStyle.Secondary,
        enabled = action.enabled, onClick = action.onClick
    )
}

/** Consent prompt for sharing the host's scene ([PartyScene.consentPrompt]) with the party. */
@Composable
private fun PartySceneConsent() {
    // Nothing is drawn while no consent prompt is pending.
    val entry = PartyScene.consentPrompt ?: return
    ConfirmDialog(
        title = "Share this scene?",
        message = "Show your party this spot from ${entry.label}? They'll see the blocks around it.",
        yesText = "Share",
        noText = "Use a built-in scene",
        null,
        false,
        true,
        onConfirm = { PartyScene.answerConsent(true) },
        onDeny = { PartyScene.answerConsent(false) },
    )
}
