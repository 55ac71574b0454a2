package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.focus.FocusRequester
import org.melmevik.polyplus.client.network.http.responses.GroupKind
import org.melmevik.polyplus.client.network.http.responses.GroupSummary

/** The chat composer's focus target, which the in-game social window provides to its panes (null outside it). */
val LocalComposerFocus = compositionLocalOf<FocusRequester?> { null }

/** The groups a hosted world's invite list offers: real group chats, not direct messages, parties or Special Chats. */
fun inviteableGroups(groups: List<GroupSummary>): List<GroupSummary> =
    groups.filter { it.kind == GroupKind.Group && !it.special }
