/*
 * Draws one social chat conversation: a header with the thread's face, title, status line and
 * menus, then invite banners, the message timeline and the composer. ConversationPane looks the
 * thread's group up in GroupsRepository and stops before drawing anything until it exists. It then
 * stacks ConversationHeader and ConversationBody, and LocalSocialLook chooses the back button,
 * divider, header height, placeholder and banner visibility. groupMenuItems and threadMenuItems
 * are plain builders of MenuAction lists, and threadMenuItems reuses groupMenuItems for group
 * threads. Menu actions act through the shared SocialPageState dialog, SocialChatLink and the
 * repositories.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.polyplus.client.gui.ConfirmPrompt
import org.melmevik.polyplus.client.gui.MessageComposer
import org.melmevik.polyplus.client.gui.MessageTimeline
import org.melmevik.polyplus.client.gui.WorldInviteBanner
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyUserTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.social.SpecialChatRepository

/**
 * Only invites whose status equals this value get a banner.
 */
private const val INVITE_PENDING = "pending"

/** A thread's header, optional divider, message log and composer. */
@Composable
internal fun ConversationPane(
    state: SocialPageState,
    conversation: ChatConversation,
    thread: SocialThread,
    modifier: Modifier,
    subtitle: String? = null,
    offlineReason: String? = null,
    actions: @Composable RowScope.(GroupSummary) -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // Nothing is drawn until the thread's group is known.
    val groups by GroupsRepository.groups.collectAsState()
    // A thread's id is matched against group ids, so the pane stays empty until the repository
    // lists that group.
    val group = groups.firstOrNull { it.id == thread.id } ?: return

    val look = LocalSocialLook.current
    // Escape first closes an open dialog and only otherwise closes the chat, and
    // SocialPageState.dialogOpen is read when the key is pressed. remember keeps one handler
    // instance across recompositions.
    if (look.backButton) EscapeCloses(remember { { if (SocialPageState.dialogOpen) SocialPageState.closeDialog() else SocialChatLink.close() } })

    Column(
        modifier.socialSurface(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ConversationHeader(state, thread, group, subtitle, actions, trailing)
        // The thin divider is drawn only on the surfaceless look, where no surface edge separates
        // the header from the log.
        if (look.surface == SocialSurface.None) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(socialBorderColor))
        }
        // The placeholder differs by look: for a thread titled "Ana" it is "Message Ana" without a
        // surface and "Message Ana..." with one.
        ConversationBody(
            conversation = conversation,
            thread = thread,
            group = group,
            placeholder = if (look.surface == SocialSurface.None) "Message ${thread.title}" else "Message ${thread.title}...",
            offlineReason = offlineReason,
        )
    }
}

/** Invite banners, the message log and the composer, without the header. */
@Composable
internal fun ColumnScope.ConversationBody(
    conversation: ChatConversation,
    thread: SocialThread,
    group: GroupSummary,
    placeholder: String,
    offlineReason: String? = null,
) {
    // The conversation's live lines keep its messages loaded and their senders named while it is shown.
    conversation.lines()
    val messages by GroupsRepository.messagesFlow(thread.id).collectAsState()
    val invites by SessionsRepository.incomingInvites.collectAsState()

    // Invites already shown as an inline bubble must not show a second banner.
    val inline = messages.mapNotNull { it.sessionInvite?.id }.toSet()
    // A banner needs a sender in this group, an invite not already shown inline, and the pending
    // status. For example, a pending invite from a member that a message also carries as its
    // sessionInvite is skipped.
    val banners = invites.filter {
        group.members.contains(it.sender) && it.id !in inline && it.status == INVITE_PENDING
    }

    val cooldown = cooldownReason(thread.id)

    val look = LocalSocialLook.current
    // The banner list is computed either way, but it is drawn only when the look asks for banners.
    if (look.inviteBanner) banners.forEach { WorldInviteBanner(it) }
    // weight(1f) lets the timeline take all the height left between the banners and the composer.
    MessageTimeline(Modifier.weight(1f), messages, ChatIdentity.selfId(), thread.id, invites, thread.group)
    // Keyed by thread so the composer's state belongs to one conversation.
    key(thread.id) {
        // The send reference is rebuilt only when a different conversation object arrives.
        val send = remember(conversation) { conversation::send }
        // An offline reason takes precedence over the cooldown reason when both are set.
        MessageComposer(placeholder, offlineReason ?: cooldown, send)
    }
}

@Composable
private fun ConversationHeader(
    state: SocialPageState,
    thread: SocialThread,
    group: GroupSummary,
    subtitle: String?,
    actions: @Composable RowScope.(GroupSummary) -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    val look = LocalSocialLook.current
    // The header is 64 dp tall without a surface and 58 dp with one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (look.surface == SocialSurface.None) 64.dp else 58.dp)
            .padding(horizontal = look.paneEdge),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (look.backButton) BackButton(remember { { SocialChatLink.close() } })

        ThreadFace(thread, 34.dp)
        // An explicit subtitle wins. Otherwise the first person's status is shown, but only for a
        // one-to-one thread whose presence is known, and with neither the line is omitted.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle(thread.title)
            (
                subtitle
                    ?: thread.people
                        .firstOrNull()
                        ?.takeIf { !thread.group && it.presenceKnown }
                        ?.status
                )
                ?.let { Label(it, 12.sp, color = mutedText) }
        }
        actions(group)
        // Caller actions come first, then the group menu (group threads only), then the trailing
        // content.
        if (thread.group) GroupMenu(state, group)
        trailing()
    }
}

/**
 * The group overflow menu's items. Conversion is offered only for a special
 * group when [specialTarget] is set; leaving only for a normal group.
 */
internal fun groupMenuItems(
    state: SocialPageState,
    group: GroupSummary,
    specialTarget: Boolean = SpecialChatRepository.status.value?.isSpecialChatTarget() == true,
): List<MenuAction> {
    // The own id is read once when the list is built and is used by both the session invite and
    // the leave action.
    val self = ChatIdentity.selfId()
    // listOfNotNull drops the items whose takeIf failed. A normal group gets invite, session
    // invite and leave, and a special group gets invite, session invite and, when it is a target,
    // convert.
    return listOfNotNull(
        MenuAction("Invite Friends", "assets/polyplus/mainmenu/user-plus-01.svg") {
            state.dialog = SocialDialog.InviteToGroup(group.id)
        },

        MenuAction("Invite Group to Session", "assets/polyplus/mainmenu/log-in-04.svg") {
            SocialHosting.inviteGroup(group, self)
        },

        MenuAction("Convert to Normal Chat", "assets/polyplus/mainmenu/check.svg") {
            GroupsRepository.claimSpecialChatGroup(group.id)
        }.takeIf { group.special && specialTarget },

        MenuAction("Leave Group", "assets/polyplus/mainmenu/x-close.svg", destructive = true) {
            // A null or blank group name falls back to "this group" in the prompt title.
            val label = group.name?.takeIf(String::isNotBlank) ?: "this group"
            ConfirmPrompt.ask(
                title = "Leave $label?",
                text = "You will stop getting its messages until someone adds you back.",
                confirmLabel = "Leave",
                icon = "assets/polyplus/mainmenu/x-close.svg",
            ) {
                // The open chat is closed before leaving, so the pane does not keep showing the
                // group being left.
                if (SocialChatLink.active?.id == group.id) SocialChatLink.close()
                GroupsRepository.removeMember(group.id, self)
            }
        }.takeIf { !group.special },
    )
}

/** Items for a thread's `…` menu: open, hide, then the thread kind's own actions. */
internal fun threadMenuItems(
    state: SocialPageState,
    snapshot: SocialSnapshot,
    thread: SocialThread,
): List<MenuAction> {
    val open = MenuAction("Open chat", "assets/polyplus/mainmenu/message-chat-circle.svg") {
        state.source.open(thread)
    }
    // A party thread offers only "Open chat".
    if (thread.party) return listOf(open)

    val hide = MenuAction("Hide conversation") {
        state.source.hide(thread)
    }

    if (thread.group) {
        // The group list's current value is read here, not collected, so a group not yet loaded
        // yields only open and hide.
        val group = GroupsRepository.groups.value.firstOrNull { it.id == thread.id }
        return listOf(open, hide) + (group?.let { groupMenuItems(state, it) } ?: emptyList())
    }

    // A one-to-one thread with no people keeps just open and hide.
    val person = thread.people.firstOrNull() ?: return listOf(open, hide)
    return listOf(open, hide) + personMenuItems(state, snapshot, person)
}

@Composable
private fun GroupMenu(
    state: SocialPageState,
    group: GroupSummary,
) {
    // Collected here so the convert item follows the special-chat status.
    val status by SpecialChatRepository.status.collectAsState()
    // The items are built inside the popup content, using the collected status, and are wrapped in
    // LobbyUserTheme.
    AnchoredPopupButton(themedIcon("dots-vertical"), "Group options") { dismiss ->
        LobbyUserTheme { MenuList(groupMenuItems(state, group, status?.isSpecialChatTarget() == true), dismiss) }
    }
}
