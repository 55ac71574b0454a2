/*
 * Calls the dismiss callback only when the group is null; otherwise does nothing.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.network.http.responses.GroupSummary

internal suspend fun checkGroupMissing(group: GroupSummary?, onDismiss: () -> Unit) {
    if (group == null) onDismiss()
}
