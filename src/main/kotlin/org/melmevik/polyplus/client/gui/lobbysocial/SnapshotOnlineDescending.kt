/*
 * Swaps a and b so the natural order of online is reversed and higher values come first.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

internal class SnapshotOnlineDescending : Comparator<SocialPerson> {
    override fun compare(a: SocialPerson, b: SocialPerson): Int =
        compareValues(b.online, a.online)
}
