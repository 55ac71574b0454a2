/*
 * Builds the lobby's party controls: a row with an invite button, plus a party menu button once a
 * party exists. The invite popup is checked against PartyRepository.canInvite before it is drawn
 * and again whenever its address panel calls back, so it closes itself once inviting stops being
 * allowed. A warning popup shows a notice that can be copied.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

@Composable
fun PartyButtons(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        InviteButton(party)
        // The menu needs a party, so with no party the row shows only the invite button; onVoice
        // is passed through unchanged.
        if (party != null) PartyMenuButton(party, onVoice)
    }
}

@Composable
private fun MicBlockedButton(notice: String, blocked: Boolean) {
    val warning = if (blocked) "Can't talk" else "No sound yet"
    PartyPopupButton("alert-circle", warning, socialDangerColor) { close ->
        PartyPopupBody {
            Column(modifier = Modifier.width(216.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(warning, color = socialDangerColor, fontFamily = OpenRuneTypeface(OpenRuneSize.XS), modifier = Modifier.fillMaxWidth())
                Text(notice, color = Color(0xFFD8DFEA), fontSize = 10.sp, lineHeight = 14.sp, modifier = Modifier.fillMaxWidth())
                // A blank notice copies the warning text instead, and a finished copy closes the
                // popup.
                CopyIconButton(notice.ifBlank { warning }, "Copy notice", onCopied = close)
            }
        }
    }
}

@Composable
fun InviteButton(party: Party?) {
    // Emits nothing when inviting is not allowed, and party may be null here.
    if (!PartyRepository.canInvite(party)) return
    PartyPopupButton("assets/polyplus/mainmenu/user-plus-01.svg", "Invite to party") { close ->
        PartyPopupBody {
            PartyInviteAddressPanel(party) {
                // Checks again after the panel acts, closing the popup once the party can no
                // longer invite.
                if (!PartyRepository.canInvite(party)) close()
            }
        }
    }
}
