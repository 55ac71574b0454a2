/*
 * Turns a PartyCell's flags into a head picture seeded from the cell id, with one bottom-end
 * overlay picked by the muted flag and then by online state.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.PresenceDot
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf

// Draws the head of one party cell: the player's avatar with a speaking border,
// a muted badge, or an online presence dot.
@Composable private fun EntryHead(cell: PartyCell, modifier: Modifier) = Box(modifier) {
    // The border and the head use the same headShape(EntryHead), so the outline follows the head's
    // edge; a cell that is not speaking adds an empty Modifier.
    PlayerHead(
        uuid = cell.id.seedOf(),
        size = EntryHead,
        modifier = Modifier.then(
            if (cell.speaking) Modifier.border(
                1.dp,
                socialSuccessColor,
                headShape(EntryHead),
            ) else Modifier,
        ),
        shape = headShape(EntryHead),
    )
    // Muted takes precedence, so a muted cell shows only the badge and never the presence dot.
    if (cell.muted) {
        // The 16dp badge is shifted 4dp past the bottom-end corner so it overhangs the head, with
        // its 11dp icon centred.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(4.dp, 4.dp)
                .size(16.dp)
                .clip(PolyTheme.shape(5.dp))
                .background(PolyTheme.current.popupBackground),
            contentAlignment = Alignment.Center,
        ) { LobbyIcon("microphone-off-01", socialDangerText, 11.dp) }
    } else {
        // The player's own cell always counts as online; a null member counts as offline, since
        // null == true is false.
        val online = if (cell.self) true else cell.member?.online == true
        // The smaller 10dp dot is shifted only 3dp past the same corner.
        PresenceDot(
            online = online,
            size = 10.dp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(3.dp, 3.dp),
            cutoutColor = PolyTheme.current.componentBackground,
        )
    }
}
