/*
 * Reads the current group list once and passes it to HiddenConversations.reveal.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.State

import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.social.HiddenConversations

internal suspend fun revealHiddenGroups(groups: State<List<GroupSummary>>) {
    HiddenConversations.reveal(groups.value)
}
