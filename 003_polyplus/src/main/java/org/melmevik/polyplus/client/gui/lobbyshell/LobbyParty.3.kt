package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.lobbysocial.AbovePopup
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.network.http.responses.Party

/**
 * The invite seat uses the label height so it lines up with the other seats.
 */
private val SeatHeight = ELEMENT_HEIGHT_LABEL

/**
 * The per-seat invite affordance: a labeled button matching the seat's frame, which toggles an invite popup.
 */
@Composable
private fun InviteSeat(party: Party, modifier: Modifier) {
    // Open state lives in this composition, so it resets to closed whenever the seat leaves the
    // composition.
    var open by remember { mutableStateOf(false) }
    // The same hover source drives both hoverable() and the rowFrame highlight, keeping the two in
    // step.
    val (hover, isHovered) = rememberSocialHover()
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth().height(SeatHeight)
                .rowFrame(false, isHovered, socialFieldShape)
                .border(1.dp, socialBorderColor, socialFieldShape)
                .hoverable(hover)
                .clickableWithSound("Invite to party") { open = !open },
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThemedIcon("assets/polyplus/mainmenu/user-plus-01.svg", mutedText, 16.dp)
            Label("Invite", 14.sp, color = mutedText)
        }
        // The popup exists only while open is true. Escape, an outside dismissal and a second
        // click on the button all set it false.
        if (open) {
            // Escape closes the invite popup.
            EscapeCloses { open = false }
            AbovePopup(onDismiss = { open = false }) { invitePopupContent(party) }
        }
    }
}
