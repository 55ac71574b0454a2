// The social page's chat, declared in no part (SocialConversationPane, LiveConversation and the social
// window name them): the conversation's message timeline, its composer (which takes the window's
// LocalComposerFocus), the world-invite banner, and the read mark of a shown conversation.
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.GroupMessage
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SessionsRepository

/**
 * The conversation's messages, oldest first, kept scrolled to the newest. Our own messages sit at the
 * end side; in a group, others' carry their sender's name. Emoji (glyphs and known `:shortcodes:`) show as
 * emoji ([SocialEmojiText]). A message that carries a world invite shows
 * it as a banner, in its latest state from [invites]. While shown, the conversation is marked read.
 */
@Composable
fun MessageTimeline(
    modifier: Modifier,
    messages: List<GroupMessage>,
    selfId: String,
    groupId: Int,
    invites: List<SessionInvite>,
    group: Boolean,
) {
    val names by PlayerNamesRepository.names.collectAsState()
    ConversationReadEffect(groupId, messages, visible = true)
    val list = rememberLazyListState()
    LaunchedEffect(groupId, messages.size) { if (messages.isNotEmpty()) list.scrollToItem(messages.lastIndex) }
    val theme = OneConfigTheme.current
    LazyColumn(modifier.fillMaxWidth(), list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(messages, key = { it.id }) { message ->
            val mine = message.sender == selfId
            Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                if (group && !mine) Text(names[message.sender] ?: PlayerNamesRepository.nameOr(message.sender), color = theme.mutedText, style = theme.typography.caption)
                if (message.content.isNotEmpty()) {
                    SocialEmojiText(
                        message.content,
                        theme.typography.body.fontSize,
                        Modifier.clip(theme.shapes.medium).background(if (mine) theme.accent.copy(alpha = 0.35f) else theme.control)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = theme.text,
                    )
                }
                message.sessionInvite?.let { sent -> WorldInviteBanner(invites.firstOrNull { it.id == sent.id } ?: sent) }
            }
        }
    }
}

/** The message field: Enter sends the trimmed text and clears it; with a [disabledReason] it shows that and takes no text. */
@Composable
fun MessageComposer(placeholder: String, disabledReason: String?, send: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    val focus = LocalComposerFocus.current
    val enabled = disabledReason == null
    TextField(
        text,
        { text = it },
        Modifier.fillMaxWidth(),
        placeholder = disabledReason ?: placeholder,
        enabled = enabled,
        onSubmit = {
            val message = text.trim()
            if (enabled && message.isNotEmpty()) {
                send(message)
                text = ""
            }
        },
        focusRequester = focus,
    )
}

/** A world invite: who asked, and Join/Decline while it is pending. */
@Composable
fun WorldInviteBanner(invite: SessionInvite) {
    val theme = OneConfigTheme.current
    Row(
        Modifier.fillMaxWidth().clip(theme.shapes.medium).background(theme.control).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${PlayerNamesRepository.nameOr(invite.sender)} invited you to their world", Modifier.weight(1f), color = theme.text)
        if (invite.status == "pending") {
            TextButton("Join", { SessionsRepository.accept(invite) })
            TextButton("Decline", { SessionsRepository.decline(invite) })
        }
    }
}

/** While the conversation is shown ([visible]), marks it read up to its newest message; it counts as being read (GroupsRepository.readingConversations). */
@Composable
fun ConversationReadEffect(groupId: Int, messages: List<GroupMessage>, visible: Boolean) {
    // A message still being sent (a pending id, above the backend's) is no mark to send.
    val newest = messages.lastOrNull { !GroupsRepository.isPending(it.id) }?.id
    LaunchedEffect(groupId, newest, visible) {
        if (visible && newest != null) GroupsRepository.acknowledge(groupId, newest, Instant.now()) {}
    }
    DisposableEffect(groupId, visible) {
        if (visible) GroupsRepository.readingConversations += groupId
        onDispose { GroupsRepository.readingConversations -= groupId }
    }
}
