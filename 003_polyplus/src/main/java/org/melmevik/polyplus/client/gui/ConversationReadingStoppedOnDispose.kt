/*
 * Tells the groups repository that reading of a group's conversation has stopped when a Compose
 * effect is disposed.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.social.GroupsRepository

private class ConversationReadingStoppedOnDispose(
    private val seen: Boolean,
    private val groupId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Only conversations marked seen report a stop, so unseen ones trigger no repository call.
        if (seen) {
            GroupsRepository.readingStopped(groupId)
        }
    }
}
