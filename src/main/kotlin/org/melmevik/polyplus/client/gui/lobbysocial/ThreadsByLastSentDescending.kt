/*
 * Sorts groups by their last message's sentAt text, largest first, by swapping arguments; a group
 * without a last message compares with a fallback value.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.polyplus.client.network.http.responses.GroupSummary

internal class ThreadsByLastSentDescending : Comparator<GroupSummary> {
    override fun compare(a: GroupSummary, b: GroupSummary): Int =
        compareValues(b.lastMessage?.sentAt ?: "", a.lastMessage?.sentAt ?: "")
}
