/*
 * Renders the party room in the social window: a header with avatars, member count and party
 * actions, the play-together banner, a seat grid, a voice row and the party chat. PartyPane finds
 * the party's chat thread in the snapshot and opens it through the page state's source. It then
 * hands only the thread id to RoomChat, which looks up the thread, group and active chat link
 * again and shows nothing until all three match. The pane's measured width, the social look and
 * the window's single-pane mode decide which controls appear and how many seat columns are used.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.LeaveVoiceButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PartyButtons
import org.melmevik.polyplus.client.gui.lobbyshell.PartySeats
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherBanner
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbysocial.ConversationBody
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.VoiceModeChips
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyPresence
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PlayTogether
import org.melmevik.polyplus.client.social.GroupsRepository

/**
 * Seat columns at normal width; NARROW_SEAT_COLUMNS replaces it below NarrowPane.
 */
private const val SEAT_COLUMNS = 4
private const val NARROW_SEAT_COLUMNS = 2
/**
 * Width threshold for the narrow layout: a 500dp pane is narrow, so it gets 2 seat columns and no
 * Leave button, while a 600dp pane gets 4 columns and Leave.
 */
private val NarrowPane = 560.dp
private val Edge = 24.dp

@Composable
fun PartyPane(
    window: SocialWindowState,
    host: SocialHost,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    party: Party,
    reconnecting: Boolean,
    modifier: Modifier,
) {
    // The thread must be flagged as a party thread and carry the party's chat group id; it stays
    // null until the snapshot contains it, so nothing is opened and RoomChat shows a spacer.
    val thread = snapshot.threads.firstOrNull { it.party && it.id == party.chatGroupId }
    // Open the party chat thread whenever it changes.
    LaunchedEffect(thread?.id) {
        // Keyed on the id, so the thread is opened again only when the id changes, not on every
        // recomposition; a null id opens nothing.
        thread?.let { state.source.open(it) }
    }
    // Narrow panes drop the seat grid to two columns.
    BoxWithConstraints(modifier) {
        // One width check drives both the seat column count and whether RoomHeader shows Leave.
        val narrow = maxWidth < NarrowPane
        Column(Modifier.fillMaxSize()) {
            RoomHeader(window, party, narrow)
            Divider()
            PlayTogetherBanner(Modifier.padding(start = Edge, top = 16.dp, end = Edge))
            Box(Modifier.padding(start = Edge, top = 16.dp, end = Edge)) {
                PartySeats(host, party, if (narrow) NARROW_SEAT_COLUMNS else SEAT_COLUMNS, true)
            }
            RoomVoice(window, party)
            Divider()
            // RoomChat runs in this Column's scope, so its weighted spacer or conversation takes
            // up the height left below the voice row.
            RoomChat(thread?.id, snapshot, reconnecting)
        }
    }
}

@Composable
private fun ColumnScope.RoomChat(
    threadId: Int?,
    snapshot: SocialSnapshot,
    reconnecting: Boolean,
) {
    // Collected as state, so the chat appears as soon as the matching group arrives in the
    // repository.
    val groups by GroupsRepository.groups.collectAsState()
    val thread = snapshot.threads.firstOrNull { it.id == threadId }
    val group = groups.firstOrNull { it.id == threadId }
    // Another conversation may hold the active link; it is used here only when its id is this
    // party's thread.
    val chat = SocialChatLink.active?.takeIf { it.id == threadId }
    // If any of the three lookups fails, including a null threadId, a weight(1f) spacer fills the
    // rest of the column in place of the conversation.
    if (thread == null || group == null || chat == null) {
        Spacer(Modifier.weight(1f))
        return
    }
    ConversationBody(
        chat,
        thread,
        group,
        "Message your party",
        if (reconnecting) "Reconnecting" else null,
    )
}

@Composable
private fun RoomHeader(
    window: SocialWindowState,
    party: Party,
    narrow: Boolean,
) {
    // The social look decides between a back button and a close button.
    val back = LocalSocialLook.current.backButton
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Edge),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (back) {
            // Back and close both call window.closeParty, and the checks on back show exactly one
            // of them.
            BackButton(window::closeParty)
        }
        SocialGroupAvatar(party.members.map { it.player }, 34.dp, ringColor = Color.Transparent)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle("Party")
            // Example: five members with three online gives the line "5 of 8 · 3 online".
            val online = party.members.count { it.online }
            Text(
                "${party.members.size} of 8 \u00b7 $online online",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        BringPartyButton(party)
        // Leave is only shown directly when there is room for it.
        if (!narrow) {
            // In the narrow layout this button is not drawn at all.
            TextButton("Leave", { PartyRepository.leave() }, size = ControlSize.Large)
        }
        PartyButtons(party, window::showVoice)
        if (!back) {
            IconButton(
                "close",
                "Close party",
                window::closeParty,
                Modifier.size(34.dp),
                tint = OneConfigTheme.current.textColor,
                tooltipPlacement = TooltipPlacement.BelowStart,
            )
        }
    }
}

// Leader-only: bring members who are online elsewhere to this server. Shown
// while someone is away or while the bring is still running.
@Composable
private fun BringPartyButton(party: Party) {
    val here = PartyPresence.local.location
    // Nothing is drawn unless the local player leads the party and is currently on a server.
    if (!PartyRepository.isLeader(party) || here.kind != LocationKind.Server) return
    // A member counts as away when online with a location key other than the local one; a member
    // with no state has a null key, so it counts as away unless the local key is null too.
    val away = PartyRepository.others(party).any { it.online && it.state?.location?.key != here.key }
    val play = PlayTogether.active
    // A bring is running while PlayTogether has an active run that has not reached DONE.
    val running = play != null && play.stage != PlayTogether.Stage.DONE
    // Example: every online member shares the local key and no run is active, so the button is
    // hidden; during a run it stays visible but disabled with the text "Bringing party".
    if (!away && !running) return
    TextButton(
        if (running) "Bringing party" else "Bring party here",
        { PlayTogether.bringHere() },
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        enabled = !running,
    )
}

// Voice row: label, voice-mode chips, voice actions and the voice settings button.
@Composable
private fun RoomVoice(
    window: SocialWindowState,
    party: Party,
) {
    // Voice UI state is collected here so the row updates when the player joins or leaves voice.
    val voice by PartyVoice.ui.collectAsState()

    Row(
        Modifier.fillMaxWidth().padding(start = Edge, top = 12.dp, end = Edge, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Voice",
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        VoiceModeChips(party)
        Spacer(Modifier.weight(1f))
        // Two-pane hides the voice buttons while in voice.
        if (!voice.inVoice || window.singlePane) {
            VoiceButtons(party)
        }
        // The settings button opens the same voice view as the callback given to PartyButtons in
        // the header.
        IconButton(
            "assets/polyplus/mainmenu/settings-02.svg",
            "Voice and devices",
            window::showVoice,
            Modifier.size(34.dp),
            tint = OneConfigTheme.current.textColor,
            tooltipPlacement = TooltipPlacement.BelowStart,
        )
        // Single-pane shows a leave-voice button while in voice.
        if (voice.inVoice && window.singlePane) {
            LeaveVoiceButton()
        }
    }
}
