/*
 * Builds the Compose pieces of the lobby social chat panel: a chat log anchored to the bottom, one
 * row per line, a conversation title chip, and a cooldown notice. cooldownReason reads the shared
 * SpecialChatRepository status flow and reports a cooldown only when that status belongs to the
 * requested conversation. ChatLines handles the empty case itself and hands each line to
 * ChatLineRow, which places a width-capped sender name before the message text.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialEmojiText
import org.melmevik.polyplus.client.gui.formatCooldown
import org.melmevik.polyplus.client.gui.rememberCooldownRemaining
import org.melmevik.polyplus.client.social.SpecialChatRepository

internal const val CHAT_LINES: Int = 5

@Composable
internal fun cooldownReason(conversationId: Int): String? {
    val specialStatus by SpecialChatRepository.status.collectAsState()
    // A status for a different group becomes null here, so another conversation's cooldown never
    // shows in this one.
    val cooldownUntil = specialStatus?.takeIf { it.groupId == conversationId }?.cooldownUntil
    // A missing cooldownUntil falls back to 0L, which the check below treats as no cooldown.
    val cooldownRemaining = cooldownUntil?.let { rememberCooldownRemaining(it) } ?: 0L
    return if (cooldownRemaining > 0L)
        "Next Special Chat message available in ${formatCooldown(cooldownRemaining)}"
    else null
}

@Composable
internal fun ChatLines(lines: List<ChatLine>, modifier: Modifier) {
    // Clipping together with bottom alignment means that when lines overflow the box, the ones at
    // the top are cut off.
    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.BottomStart,
    ) {
        if (lines.isEmpty()) {
            Text(
                text = "No messages yet",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(Alignment.Bottom, unbounded = true),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                lines.forEach { line -> ChatLineRow(line) }
            }
        }
    }
}

@Composable
private fun ChatLineRow(line: ChatLine) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = line.name,
                modifier = Modifier.widthIn(max = ChatNameWidth),
                color = Color.Unspecified,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = ":",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        SocialEmojiText(
            text = line.text,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
internal fun ConversationChip(conversation: ChatConversation) {
    val title = conversation.title
    // Titles over 12 characters are cut, and any trailing spaces are trimmed before "..." is
    // added; "Hello World Chat" becomes "Hello World...", while a 12-character title is kept
    // whole.
    val chipText = if (title.length > CHIP_TITLE_LENGTH) title.take(CHIP_TITLE_LENGTH).trimEnd() + "..." else title
    Box(contentAlignment = Alignment.TopStart) {
        Chip(chipText, true, {})
    }
}

private const val CHIP_TITLE_LENGTH = 12
private val ChatNameWidth = 120.dp
