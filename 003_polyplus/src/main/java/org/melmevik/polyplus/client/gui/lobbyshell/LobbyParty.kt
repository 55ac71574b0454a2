package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party

/** The lobby party row: the party's cells shown in a single row; overflow collapses to `+N`. */

/** Head and entry edge. */
internal val EntryHead = 30.dp

/** Width reserved for the `+N` overflow label when the roster does not fit. */
private val OverflowWidth = 32.dp

/** Size of the tag and invite-count badges. */
private val TagInviteSize = 22.dp

/** The one height every seat in the row sits at. */
private val SeatHeight = 60.dp

/** How many invite cards the share row offers. */
private const val MAX_INVITE_CARDS = 3

/** Leave glyph. */
private const val LEAVE_VOICE = "assets/polyplus/mainmenu/log-out-04.svg"

/** Warning icon. */
private const val WARNING = "alert-circle"

/** The party roster row. [width] is the available row width: the first tier whose span fits
 *  it is used (falling back to [RosterTier.Heads]), and if the roster still doesn't fit, as
 *  many entries as fit beside the `+N` label are shown. */
@Composable
fun PartyRoster(host: SocialHost, party: Party, width: Dp) {
    val cells = partyCells(party)
    // The first fitting tier in declaration order wins, so the order of RosterTier entries sets
    // the preference.
    val tier = RosterTier.entries.firstOrNull { it.span(cells.size) <= width }
        ?: RosterTier.Heads
    val slot = tier.width + tier.gap
    // Checked again because the Heads fallback may still be too wide.
    val fully = tier.span(cells.size) <= width
    // Entries fit where n * slot - gap <= width - OverflowWidth; e.g. width 200dp, gap 4dp, slot
    // 34dp gives (168 + 4) / 34 = 5 entries. At least one entry is always shown, even when the row
    // is narrower.
    val shown = if (fully) cells else cells.take((((width - OverflowWidth) + tier.gap) / slot).toInt().coerceAtLeast(1))
    Row(
        modifier = centerVerticallyExact(Modifier),
        horizontalArrangement = Arrangement.spacedBy(tier.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keying by cell id keeps each entry's state with its member when the roster changes.
        shown.forEach { cell -> key(cell.id) { PartyEntry(host, party, cell, tier) } }
        if (shown.size < cells.size) Label(
            "+${cells.size - shown.size}", 12.sp,
            fontWeight = FontWeight.Medium, colour = mutedText
        )
    }
}
