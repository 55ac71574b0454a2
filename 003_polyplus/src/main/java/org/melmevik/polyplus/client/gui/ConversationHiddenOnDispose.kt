/*
 * Hides a group's conversation in the groups repository when a Compose effect is disposed.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.social.GroupsRepository

private class ConversationHiddenOnDispose(private val groupId: Int) : DisposableEffectResult {
    override fun dispose() {
        GroupsRepository.conversationHidden(groupId)
    }
}
