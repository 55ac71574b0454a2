package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.social.SpecialChatResponses

// The social page's lists (conversations, roster, requests, blocked, inbox), declared in no part and
// written from their callers (SocialDirectory 003, LeftPane 004, SocialWindow 003).

/** The conversations [list] shows, newest first as the snapshot orders them; the open one is marked. */
@Composable
fun ThreadList(state: SocialPageState, list: SocialListState, snapshot: SocialSnapshot, modifier: Modifier = Modifier) {
    val threads = list.threads(snapshot)
    val paging = state.paging(snapshot, true, SocialList.Threads)
    if (threads.isEmpty()) {
        FillWhenEmpty(paging)
        EmptyState(if (list.query.isBlank()) "No conversations" else "No matches", modifier)
        return
    }
    val active = SocialChatLink.active?.id
    ScrollFade(modifier, paging = paging) {
        threads.forEach { thread ->
            key(thread.id) {
                ThreadRow(thread, active == thread.id, { threadMenuItems(state, snapshot, thread) }) { state.source.open(thread) }
            }
        }
    }
}

/** One conversation: its face, title and last message, an unread dot, and its menu. */
@Composable
fun ThreadRow(thread: SocialThread, active: Boolean, menu: () -> List<MenuAction>, onClick: () -> Unit) {
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth().socialRow(active, hovered).hoverable(hover).clickable(onClick = onClick).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThreadFace(thread, 36.dp)
        Column(Modifier.weight(1f)) {
            Label(thread.title, 14.sp, color = socialRowInk(active), weight = if (thread.unread) FontWeight.SemiBold else FontWeight.Normal)
            thread.brief?.let { Label(it, 12.sp, color = socialRowMuted(active)) }
        }
        threadTime(thread)?.let { Label(it, 11.sp, color = socialRowMuted(active)) }
        if (thread.unread) Label("●", 10.sp, color = OneConfigTheme.accent)
        RowMenu(menu)
    }
}

/** A "…" button opening [menu]'s items; the items are built when it opens. */
@Composable
private fun RowMenu(menu: () -> List<MenuAction>) {
    AnchoredPopupButton(themedIcon("dots-vertical"), "More") { close -> MenuList(menu(), close) }
}

/** One friend: head, name and status; a click selects them, the menu holds the friend actions. */
@Composable
fun RosterRow(state: SocialPageState, person: SocialPerson) {
    val selected = state.selected == person.id
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth().socialRow(selected, hovered).hoverable(hover).clickable { state.toggle(person) }.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonHead(person, 32.dp)
        Column(Modifier.weight(1f)) {
            Label(person.name, 14.sp, color = socialRowInk(selected))
            Label(person.status, 12.sp, color = socialRowMuted(selected))
        }
        RowMenu { friendRowItems(state, person) }
    }
}

/** [people] under Playing / Online / Offline headings; empty sections are left out. */
@Composable
fun RosterSections(state: SocialPageState, people: List<SocialPerson>) {
    rosterSections(people).forEach { (title, section) ->
        SectionHeading(title, Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 2.dp))
        section.forEach { person -> key(person.id) { RosterRow(state, person) } }
    }
}

/** The friend roster in sections, fed by [paging] as it scrolls. */
@Composable
internal fun Roster(state: SocialPageState, people: List<SocialPerson>, modifier: Modifier, paging: ListPaging?) {
    if (people.isEmpty()) {
        FillWhenEmpty(paging)
        EmptyState("No friends match", modifier)
        return
    }
    ScrollFade(modifier, paging = paging) { RosterSections(state, people) }
}

/** Friend requests both ways, incoming first. */
@Composable
fun RequestList(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    val items = requestItems(snapshot, state.source)
    val paging = listPaging(state.source, snapshot, true, SocialList.Incoming, SocialList.Outgoing)
    if (items.isEmpty()) {
        FillWhenEmpty(paging)
        EmptyState("No friend requests", modifier)
        return
    }
    ScrollFade(modifier, paging = paging) { items.forEach { item -> key(item.key) { InboxLine(item, Modifier.padding(horizontal = 8.dp)) } } }
}

/** Blocked players, each with an Unblock button. */
@Composable
fun BlockedList(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    val paging = listPaging(state.source, snapshot, true, SocialList.Blocked)
    if (snapshot.blocked.isEmpty()) {
        FillWhenEmpty(paging)
        EmptyState("Nobody is blocked", modifier)
        return
    }
    ScrollFade(modifier, paging = paging) {
        snapshot.blocked.forEach { person ->
            key(person.id) {
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    PersonHead(person, 32.dp)
                    Label(person.name, 14.sp, Modifier.weight(1f))
                    TextButton(text = "Unblock", onClick = { state.source.unblock(person) })
                }
            }
        }
    }
}

/** One inbox entry: who and what, the accept and dismiss buttons, and its extra menu when it has one. */
@Composable
fun InboxLine(item: InboxItem, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        PersonHead(item.person, 32.dp)
        Column(Modifier.weight(1f)) {
            Label(item.title, 14.sp)
            Label(item.detail, 12.sp, color = mutedText)
        }
        item.acceptLabel?.let { TextButton(text = item.verb ?: it, onClick = item.accept) }
        TextButton(text = item.dismissLabel, onClick = item.dismiss)
        if (item.more().isNotEmpty()) RowMenu(item.more)
    }
}

/** Who the player chats as: themselves or one of the profiles they may speak for. */
@Composable
fun ChatAsPicker(state: SocialPageState, snapshot: SocialSnapshot) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Label("Chat as", 12.sp, color = mutedText)
        Chip("Me", snapshot.actAs == null, { state.source.chatAs(null) })
        snapshot.delegations.forEach { person ->
            Chip(person.name, snapshot.actAs == person.id, { state.source.chatAs(person.id) })
        }
    }
}

/** The Special tab's reply filter: a chip naming the filter; a click moves to the next one. */
@Composable
fun ReplyFilterButton(filter: SpecialChatResponses.Filter, scanning: Boolean, onClick: () -> Unit) {
    val label = when (filter) {
        SpecialChatResponses.Filter.Awaiting -> "Awaiting reply"
        SpecialChatResponses.Filter.Responded -> "Responded"
        SpecialChatResponses.Filter.All -> "All replies"
    }
    Chip(if (scanning) "$label…" else label, filter != SpecialChatResponses.Filter.All, onClick)
}
