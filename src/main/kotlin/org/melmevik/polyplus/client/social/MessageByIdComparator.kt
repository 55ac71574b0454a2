/*
 * Orders group messages by ascending numeric id alone, ignoring send time and content.
 */
package org.melmevik.polyplus.client.social

import org.melmevik.polyplus.client.network.http.responses.GroupMessage

internal object MessageByIdComparator : Comparator<GroupMessage> {
    override fun compare(a: GroupMessage, b: GroupMessage): Int = a.id.compareTo(b.id)
}
