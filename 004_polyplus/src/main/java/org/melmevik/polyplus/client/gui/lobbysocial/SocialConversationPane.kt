/*
 * Renders one chat conversation: a header with title, optional status line, caller-supplied
 * actions and a group options menu, followed by invite banners, the message timeline and a
 * composer. ConversationPane looks up the GroupSummary whose id matches the thread and composes
 * nothing if none matches, then passes that summary to both header and body. LocalSocialLook
 * drives the styling: its surface decides the divider, header height and placeholder text, and its
 * backButton flag adds Escape handling and a back button. threadMenuItems and groupMenuItems build
 * MenuAction lists. GroupMenu rebuilds the group list from live special-chat status.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Confirm
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.MessageComposer
import org.melmevik.polyplus.client.gui.MessageTimeline
import org.melmevik.polyplus.client.gui.WorldInviteBanner
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyUserTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.social.SpecialChatRepository

/**
 * Status string an incoming invite must have to get a banner; invites with any other status are
 * filtered out.
 */
private const val INVITE_PENDING = "pending"

@Composable
fun ConversationPane(
    state: SocialPageState,
    conversation: ChatConversation,
    thread: SocialThread,
    modifier: Modifier,
    subtitle: String? = null,
    offlineReason: String? = null,
    actions: @Composable RowScope.(group: GroupSummary) -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val groups by GroupsRepository.groups.collectAsState()
    // Any thread, group or not, is matched against group ids here, so a thread without a matching
    // group entry leaves the pane empty.
    val group = groups.firstOrNull { it.id == thread.id } ?: return
    val look = LocalSocialLook.current

    // Without a surface of its own the pane is framed by the host.
    val framed = look.surface == SocialSurface.None

    if (look.backButton) {
        // remember keeps a single lambda across recompositions for EscapeCloses. Escape first
        // closes an open dialog and closes the chat only when no dialog is open.
        val onClose = remember { { if (SocialPageState.dialogOpen) SocialPageState.closeDialog() else SocialChatLink.close() } }
        EscapeCloses(onClose)
    }

    Column(modifier.socialSurface()) {
        ConversationHeader(state, thread, group, subtitle, actions, trailing)
        if (framed) Divider()
        // The placeholder gets a trailing "..." only when the look has its own surface; for a
        // thread titled "Team" that is "Message Team" when framed and "Message Team..." otherwise.
        ConversationBody(
            conversation,
            thread,
            group,
            placeholder = if (framed) "Message ${thread.title}" else "Message ${thread.title}...",
            offlineReason = offlineReason,
        )
    }
}

/** Invite banners, message timeline and composer of a group thread. */
@Composable
fun ColumnScope.ConversationBody(
    conversation: ChatConversation,
    thread: SocialThread,
    group: GroupSummary,
    placeholder: String,
    offlineReason: String? = null,
) {
    val messages by GroupsRepository.messagesFlow(thread.id).collectAsState()
    val invites by SessionsRepository.incomingInvites.collectAsState()

    // Ids of session invites already carried by timeline messages, so the same invite is not shown
    // again as a banner.
    val knownSessions = messages.mapNotNull { it.sessionInvite?.id }.toSet()
    // Pending invites from members that aren't already shown inline in the timeline
    val threadInvites = invites.filter {
        it.sender in group.members && it.id !in knownSessions && it.status == INVITE_PENDING
    }
    val sendBlockedReason = cooldownReason(thread.id)

    // The filtered invites are computed either way; the look only decides whether banners are
    // drawn.
    if (LocalSocialLook.current.inviteBanner) threadInvites.forEach { WorldInviteBanner(it) }

    // weight(1f) gives the timeline the height left over after the banners and composer. It
    // receives the full invite list, not the filtered threadInvites.
    MessageTimeline(Modifier.weight(1f), messages, ChatIdentity.selfId(), thread.id, invites, isGroup = thread.group)

    // Keyed by thread so the composer starts fresh for each thread
    key(thread.id) {
        // An offlineReason takes precedence over the cooldown reason; the cooldown only applies
        // when offlineReason is null.
        MessageComposer(placeholder, offlineReason ?: sendBlockedReason, conversation::send)
    }
}

@Composable
private fun ConversationHeader(
    state: SocialPageState,
    thread: SocialThread,
    group: GroupSummary,
    subtitle: String?,
    actions: @Composable RowScope.(group: GroupSummary) -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    val look = LocalSocialLook.current
    // The header is 64dp tall when the look has no surface and 58dp otherwise, inset by the look's
    // paneEdge.
    Row(
        Modifier.fillMaxWidth().height(if (look.surface == SocialSurface.None) 64.dp else 58.dp)
            .padding(horizontal = look.paneEdge),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (look.backButton) BackButton(SocialChatLink::close)
        ThreadFace(thread, 34.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle(thread.title)
            // Presence is only shown for direct chats
            (subtitle ?: thread.people.firstOrNull().takeIf { !thread.group && it?.presenceKnown == true }?.status)?.let {
                Text(it, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        actions(group)
        // The options menu sits between the caller's actions and trailing content and appears only
        // for group threads.
        if (thread.group) GroupMenu(state, group)
        trailing()
    }
}

/**
 * Menu actions for a thread.
 */
fun threadMenuItems(state: SocialPageState, snapshot: SocialSnapshot, thread: SocialThread): List<MenuAction> {
    val openChat = MenuAction("Open chat", { state.source.open(thread) }, icon = "assets/polyplus/mainmenu/message-chat-circle.svg")
    // Party threads get only the Open chat entry, with no hide or person/group actions.
    if (thread.party) return listOf(openChat)

    val hide = MenuAction("Hide conversation", { state.source.hide(thread) })
    // Reads the repository's current value once, so the menu reflects groups at call time; a group
    // thread whose group is missing gets only Open chat and Hide.
    val group = GroupsRepository.groups.value.firstOrNull { it.id == thread.id }

    if (thread.group) return listOf(openChat, hide) + group?.let { groupMenuItems(state, it) }.orEmpty()

    // A direct thread with no people falls back to just Open chat and Hide.
    val person = thread.people.firstOrNull() ?: return listOf(openChat, hide)
    return listOf(openChat, hide) + personMenuItems(state, snapshot, person)
}

/**
 * Menu actions for a group.
 */
fun groupMenuItems(
    state: SocialPageState,
    group: GroupSummary,
    specialTarget: Boolean = SpecialChatRepository.status.value?.isSpecialChatTarget == true,
): List<MenuAction> {
    // The same self id is used to invite the group to a session and to remove oneself when
    // leaving.
    val self = ChatIdentity.selfId()
    val special = group.special
    // Conversion is offered only for a special group when the special-chat status marks this
    // client as a target; Leave is offered only for non-special groups, so a special group never
    // shows Leave.
    val convertible = special && specialTarget
    // listOfNotNull drops the null branches while keeping order: a normal group yields three
    // items, a special group that is a target yields three, and a special non-target group yields
    // two.
    return listOfNotNull(
        MenuAction(
            "Invite Friends",
            { state.dialog = SocialDialog.InviteToGroup(group.id) },
            icon = "assets/polyplus/mainmenu/user-plus-01.svg",
        ),
        MenuAction(
            "Invite Group to Session",
            { SocialHosting.inviteGroup(group, self) },
            icon = "assets/polyplus/mainmenu/log-in-04.svg",
        ),
        if (convertible) {
            MenuAction(
                "Convert to Normal Chat",
                { GroupsRepository.claimSpecialChatGroup(group.id) },
                icon = "assets/polyplus/mainmenu/check.svg",
            )
        } else null,
        if (!special) {
            MenuAction(
                label = "Leave Group",
                action = {
                    val name = group.name?.takeIf { it.isNotBlank() } ?: "this group"
                    Confirm.ask(
                        "Leave $name?",
                        "You will stop getting its messages until someone adds you back.",
                        confirmLabel = "Leave",
                        onConfirm = {
                            // Close the chat if it is the group being left
                            if (SocialChatLink.active?.id == group.id) SocialChatLink.close()
                            GroupsRepository.removeMember(group.id, self)
                        },
                        icon = "close",
                    )
                },
                icon = "assets/polyplus/mainmenu/x-close.svg",
                danger = true,
                iconColor = kitDangerColor,
            )
        } else null,
    )
}

/**
 * Options button of a group conversation.
 */
@Composable
private fun GroupMenu(state: SocialPageState, group: GroupSummary) {
    // Collecting the status makes the menu recompose when it changes, and the value is passed
    // explicitly instead of relying on the default parameter, which reads the value only once.
    val status by SpecialChatRepository.status.collectAsState()
    AnchoredPopupButton(
        "dots-vertical", "Group options",
    ) { onClose ->
        LobbyUserTheme {
            MenuList(groupMenuItems(state, group, status?.isSpecialChatTarget == true), onClose)
        }
    }
}
