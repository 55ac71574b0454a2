/*
 * Draws the party room inside the social window: a header with member avatars, counts and party
 * actions, the play-together banner, a seat grid, a voice row and the party chat filling the rest
 * of the height. PartyPane finds the snapshot thread that belongs to the party's chat group, opens
 * it through the page state and passes its id to RoomChat. RoomChat shows a conversation only when
 * the snapshot thread, the stored group and the active chat link all carry that id. The available
 * width picks the layout: a narrow pane gets a two-column seat grid and a header without the Leave
 * button. The header and voice row read shared objects (PartyRepository, PartyPresence,
 * PlayTogether, PartyVoice) rather than taking that state as parameters.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PartyButtons
import org.melmevik.polyplus.client.gui.lobbyshell.PartySeats
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherBanner
import org.melmevik.polyplus.client.gui.lobbyshell.LeaveVoiceButton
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
 * Seat grid columns for panes at least NarrowPane wide.
 */
private const val SEAT_COLUMNS = 4

private const val NARROW_SEAT_COLUMNS = 2

/**
 * The check below is a strict less-than, so a pane exactly 560dp wide still gets the wide layout.
 */
private val NarrowPane = 560.dp

/**
 * Shared horizontal inset that keeps the header, banner, seats and voice row aligned with each
 * other.
 */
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
    // Opening the pane opens the party's chat thread.
    val thread = snapshot.threads.firstOrNull { it.party && it.id == party.chatGroupId }
    val threadId = thread?.id
    // Keyed on the id rather than the thread object, so a fresh snapshot carrying the same thread
    // does not open it again. When no thread matches, nothing is opened.
    LaunchedEffect(threadId) { thread?.let(state.source::open) }

    BoxWithConstraints(modifier) {
        val narrow = maxWidth < NarrowPane
        Column(Modifier.fillMaxSize()) {
            RoomHeader(window, party, narrow)
            PaneRule()
            PlayTogetherBanner(
                Modifier.padding(start = Edge, end = Edge, top = 16.dp),
            )
            Box(Modifier.padding(start = Edge, end = Edge, top = 16.dp)) {
                PartySeats(host, party, if (narrow) NARROW_SEAT_COLUMNS else SEAT_COLUMNS, true)
            }
            RoomVoice(window, party)
            PaneRule()
            // RoomChat extends ColumnScope so that its empty state can take the leftover height
            // with weight.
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
    val groups by GroupsRepository.groups.collectAsState()
    val live = snapshot.threads.firstOrNull { it.id == threadId }
    val group = groups.firstOrNull { it.id == threadId }
    val chat = SocialChatLink.active?.takeIf { it.id == threadId }
    // All three must resolve to the same id before the conversation is drawn. Until then a
    // weighted Spacer fills the remaining height, so the rows above stay where they are.
    if (live == null || group == null || chat == null) {
        Spacer(Modifier.weight(1f))
        return
    }

    ConversationBody(
        conversation = chat,
        thread = live,
        group = group,
        placeholder = "Message your party",
        reconnecting = if (reconnecting) "Reconnecting" else null,
    )
}

@Composable
private fun RoomHeader(window: SocialWindowState, party: Party, narrow: Boolean) {
    val back = LocalSocialLook.current.backButton
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Edge),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a back button the close icon at the end is left out.
        if (back) BackButton(window::closeParty)
        SocialGroupAvatar(party.members.map { it.player }, 34.dp, background = Color.Transparent, shadow = true)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle("Party")
            Label(
                "${party.members.size} of 8 · ${party.members.count { it.online }} online",
                fontSize = 12.sp,
                color = mutedText,
            )
        }
        BringPartyButton(party)
        // Narrow panes leave out the leave button.
        if (!narrow) {
            // Only the button is hidden when the pane is narrow. PartyButtons still renders for
            // every width.
            TextButton(text = "Leave", modifier = Modifier.height(38.dp), onClick = { PartyRepository.leave() })
        }
        PartyButtons(party, window::showVoice)
        if (!back) {
            IconButton(
                themedIcon("close"),
                contentDescription = "Close party",
                modifier = Modifier,
                onClick = window::closeParty,
            )
        }
    }
}

/**
 * Shown to the party leader while on a server: offers to bring the party there when an
 * online member is somewhere else, and stays, disabled, while a bring is running.
 */
@Composable
private fun BringPartyButton(party: Party) {
    val me = PartyPresence.local.location
    // Only a party leader whose own location kind is Server sees the button.
    if (!PartyRepository.isLeader(party) || me.kind != LocationKind.Server) return
    val someoneElsewhere = PartyRepository.others(party).any {
        // A member counts as elsewhere when their location key differs from the leader's. An
        // online member with no state or location gives a null key, so they count as elsewhere
        // unless the leader's key is also null.
        it.online && it.state?.location?.key != me.key
    }
    val app = PlayTogether.active
    // A bring is running from the moment PlayTogether.active exists until its stage reaches DONE.
    val running = app != null && app.stage != PlayTogether.Stage.DONE

    // The button is shown while a bring is running even if every member has already arrived. With
    // no bring running, it is shown only when someone is elsewhere.
    if (!someoneElsewhere && !running) return

    TextButton(
        text = if (running) "Bringing party" else "Bring party here",
        icon = null,
        modifier = Modifier.height(38.dp),
        style = ButtonStyle.Primary,
        enabled = !running,
        onClick = PlayTogether::bringHere,
    )
}

@Composable
private fun RoomVoice(window: SocialWindowState, party: Party) {
    // Collected as state, so the row recomposes whenever the voice UI state changes.
    val voice by PartyVoice.ui.collectAsState()
    Row(
        Modifier.fillMaxWidth().padding(start = Edge, top = 12.dp, end = Edge, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("Voice", fontSize = 14.sp, weight = FontWeight.Medium)
        VoiceModeChips(party)
        Spacer(Modifier.weight(1f))
        // The join/voice buttons appear when the user is outside voice, or in single-pane mode. In
        // a split window while in voice, only the mode chips and the settings icon remain here.
        if (!voice.inVoice || window.singlePane) VoiceButtons(party, compact = false)
        IconButton(
            themedIcon("assets/polyplus/mainmenu/settings-02.svg"),
            contentDescription = "Voice and devices",
            modifier = Modifier,
            onClick = window::showVoice,
        )
        // In single-pane mode while in voice, a leave button is added after the settings icon,
        // next to the voice buttons already shown.
        if (voice.inVoice && window.singlePane) LeaveVoiceButton()
    }
}
